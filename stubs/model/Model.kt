// Stands in for a type library's type-system marker interfaces, under names no registry serves.
package model

import types.TypeProjection

interface KotlinTypeMarker

interface TypeArgumentListMarker

interface SimpleTypeMarker : KotlinTypeMarker, TypeArgumentListMarker

interface CapturedTypeMarker : SimpleTypeMarker

interface TypeConstructorMarker

/** Type arguments held apart from any type. */
class ArgumentList(arguments: List<TypeProjection>) : ArrayList<TypeProjection>(arguments), TypeArgumentListMarker
