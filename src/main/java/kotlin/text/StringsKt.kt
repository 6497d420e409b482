/*
 * Gathers a sequence's characters into a TreeSet, sorted and deduplicated: "banana" gives [a, b,
 * n].
 */
@file:kotlin.jvm.JvmMultifileClass
@file:kotlin.jvm.JvmName("StringsKt")

package kotlin.text

import java.util.SortedSet
import java.util.TreeSet

public fun CharSequence.toSortedSet(): SortedSet<Char> = toCollection(TreeSet<Char>())
