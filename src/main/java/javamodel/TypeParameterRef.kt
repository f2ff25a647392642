package javamodel

/** A type parameter as written in Java code. */
interface TypeParameterRef
