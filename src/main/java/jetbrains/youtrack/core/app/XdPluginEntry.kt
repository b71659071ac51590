/*
 * Persists one script belonging to a plugin as an entity: its source, optional HTML, title,
 * description, tracing flags and last update. The companion turns a full-name string into a
 * ScriptFullName through a 200-entry cache. It then finds the plugin by package name and the entry
 * by name, caching that result per name. A script's MD5 hash, taken after carriage returns are
 * stripped, is compared with the stored originalHash to tell whether a bundled script is
 * unchanged.
 */
package jetbrains.youtrack.core.app

import java.nio.charset.Charset

import jetbrains.exodus.core.dataStructures.ConcurrentObjectCache
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.persistent.getCachedValue
import jetbrains.youtrack.core.persistent.user.XdUser

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.xdBlobStringProp
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdNullableLongProp
import kotlinx.dnq.xdParent
import kotlinx.dnq.xdRequiredBlobStringProp
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

import org.apache.commons.codec.digest.DigestUtils

class XdPluginEntry(entity: Entity) : XdEntity(entity) {

  /**
   * In storage the parent link is named "workflow" and its reverse side "rules", unlike the Kotlin
   * property names.
   */
  var plugin: XdPlugin by xdParent(XdPlugin::entries, dbPropertyName = "workflow", dbOppositePropertyName = "rules")

  // script name without package name
  var name by xdRequiredStringProp()

  // script source code
  var script by xdRequiredBlobStringProp()

  // optional HTML
  var html by xdBlobStringProp()

  // human-readable title and description
  var title by xdStringProp()
  var description by xdBlobStringProp()

  // md5 hash of the script, for bundled scripts
  var originalHash by xdStringProp()

  // debug information
  var traceEnabled by xdBooleanProp()
  var traceEnabledTime by xdNullableLongProp()
  var updated by xdLongProp()
  var updatedBy by xdLink0_1(XdUser)

  /**
   * False when originalHash is null, since the computed hash is never null.
   */
  val isPredefinedUnmodified: Boolean
    get() = plugin.name.startsWith(XdPlugin.JETBRAINS_PREFIX) &&
      calculateScriptHash(script) == originalHash

  val fullName: ScriptFullName get() = ScriptFullName(this, !plugin.isMpsPackage)

  companion object : XdNaturalEntityType<XdPluginEntry>("Script", TransientStoreContainer) {

    fun findByFullName(fullName: String): XdPluginEntry? {
      return findByFullName(getScriptFullName(fullName))
    }

    fun findByFullName(fullName: ScriptFullName): XdPluginEntry? {
      val cacheKey = "jetbrains.youtrack.scripts.persistent.script.$fullName"
      return getCachedValue(cacheKey) {
        // A missing package yields null rather than an error.
        val pkg: XdPlugin? = XdPlugin.query(XdPlugin::name.eq(fullName.pkg)).firstOrNull()
        pkg?.entries?.query(XdPluginEntry::name.eq(fullName.name))?.firstOrNull()
      }
    }

    private val scriptFullNameCache = ConcurrentObjectCache<String, ScriptFullName>(200)
    // On a cache miss the string is parsed and then cached, so repeated lookups of the same name
    // skip parsing.
    private fun getScriptFullName(fullName: String): ScriptFullName =
      scriptFullNameCache.tryKey(fullName)
        ?: ScriptFullName.parse(fullName).let {
          scriptFullNameCache.cacheObject(fullName, it)
          it
        }

    fun calculateScriptHash(script: String): String {
      // Every CR is dropped, so "a\r\nb" and "a\nb" hash the same.
      val normalizedScript = if (script.indexOf('\u000D') >= 0) { //normalize EOLs
        script.replace("\r", "")
      } else {
        script
      }
      return String(DigestUtils.md5(normalizedScript), Charset.forName("UTF-8"))
    }
  }

  /**
   * Sets the timestamp and the user together.
   */
  fun resetUpdatedDate(to: Long, user: XdUser) {
    updated = to
    updatedBy = user
  }
}
