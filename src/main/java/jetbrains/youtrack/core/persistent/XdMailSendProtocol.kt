/*
 * Defines the persisted set of mail-sending protocols, held in the transient store container. Each
 * constant pairs a protocol value with the JavaMail protocol id, and strings map back to constants
 * through fromString.
 */
package jetbrains.youtrack.core.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer

import kotlinx.dnq.XdEnumEntity
import kotlinx.dnq.XdEnumEntityType
import kotlinx.dnq.enumField
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.xdRequiredStringProp

private const val DEFAULT_PROTOCOL = "smtp"

class XdMailSendProtocol(entity: Entity) : XdEnumEntity(entity) {

    companion object : XdEnumEntityType<XdMailSendProtocol>("MailSendProtocol", TransientStoreContainer) {
        val SMTP by enumField { value = "smtp"; javamailId = "smtp" }
        val SMTPS by enumField { value = "smtps"; javamailId = "smtps" }
        /**
         * SMTP_TLS reuses the JavaMail id "smtp", so it differs from SMTP only in its value.
         */
        val SMTP_TLS by enumField { value = "smtp.tls"; javamailId = "smtp" }

        fun fromString(value: String?): XdMailSendProtocol? {
            // Matches value case-insensitively across all constants, so "SMTP.TLS" yields
            // SMTP_TLS, and a null or unknown string yields null.
            return XdMailSendProtocol.all().asIterable().firstOrNull { it.value.equals(value, true) }
        }
    }

    var value by xdRequiredStringProp(default = { _, _ -> DEFAULT_PROTOCOL })

    /**
     * Persisted under the database name "id", not "javamailId".
     */
    var javamailId by xdRequiredStringProp(dbName = "id", default = { _, _ -> DEFAULT_PROTOCOL })
}
