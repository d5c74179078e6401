package xdl.eval

/** A composed defaults cell: either a [ListComposedCell] or a [MapComposedCell]. */
public sealed interface ComposedCell : DefaultsCell
