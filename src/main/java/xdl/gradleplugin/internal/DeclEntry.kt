package xdl.gradleplugin.internal

import xdl.gradleplugin.ParsedSchema
import xdl.schema.ast.TopLevelDecl

/** A declaration with the parsed schema it comes from. */
class DeclEntry<out T : TopLevelDecl>(val origin: ParsedSchema, val decl: T)
