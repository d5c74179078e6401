package xdl.schema.ast

/** What a refinement tests: the value (`it`) or its length (`length`). */
enum class PredicateSubject { Value, Length }
