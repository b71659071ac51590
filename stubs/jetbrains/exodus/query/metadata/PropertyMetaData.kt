// Stand-in for the entity store's property metadata.
package jetbrains.exodus.query.metadata

class PropertyMetaData(val name: String)
