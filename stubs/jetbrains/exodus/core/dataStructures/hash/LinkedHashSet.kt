// Stand-in for the entity store's insertion-ordered hash set.
package jetbrains.exodus.core.dataStructures.hash

class LinkedHashSet<E> : java.util.LinkedHashSet<E>()
