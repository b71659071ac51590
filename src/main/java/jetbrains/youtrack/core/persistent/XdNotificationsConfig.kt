/*
 * Holds the mail and notification settings as one singleton persistent entity: SMTP connection
 * fields, a mail protocol link, an SSL key link and switches for SMTP, REST and persistent
 * notifications. Each switch is stored in a private-set backing property, and its public getter
 * also returns false while centralManager reports dumb mode. Host, port and sender become required
 * only when SMTP is stored as enabled and defaultSmtp is false.
 */
package jetbrains.youtrack.core.persistent

import java.net.MalformedURLException
import java.net.URL

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.configuration.centralManager
import jetbrains.youtrack.core.ssl.XdStorageEntry

import kotlinx.dnq.XdEntity
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdStringProp
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.simple.requireIf
import kotlinx.dnq.singleton.XdSingletonEntityType

import mu.KLogging

class XdNotificationsConfig(entity: Entity) : XdEntity(entity) {
    companion object : XdSingletonEntityType<XdNotificationsConfig>("NotificationsConfig", TransientStoreContainer) {
        const val DEFAULT_SMTP_PORT: Int = 25

        /**
         * Runs when the singleton is first created, switching REST and persistent notifications on
         * while leaving SMTP unset.
         */
        override fun XdNotificationsConfig.initSingleton() {
            enableRestNotifications = true
            enablePersistentNotifications = true
        }
    }

    var baseUrl: String? by xdStringProp()
    var defaultSmtp by xdBooleanProp()
    /**
     * The check reads the stored flag _enableSmtp, not enableSmtp, so these fields stay required
     * even in dumb mode or while SMTP is disabled for spam.
     */
    var smtpPort by xdIntProp { requireIf { _enableSmtp && !defaultSmtp } }
    var smtpHost: String? by xdStringProp { requireIf { _enableSmtp && !defaultSmtp } }
    var smtpFrom: String? by xdStringProp { requireIf { _enableSmtp && !defaultSmtp } }
    var smtpReplyTo: String? by xdStringProp()
    var smtpEnvelopeFrom: String? by xdStringProp()
    var smtpFromPersonal: String? by xdStringProp()
    var smtpAnonymous by xdBooleanProp()
    var smtpLogin: String? by xdStringProp()
    var smtpPassword: String? by xdStringProp()
    var mailProtocol by xdLink0_1(XdMailSendProtocol)
    /**
     * Deleting the linked storage entry clears this link instead of blocking the delete.
     */
    var sslKey by xdLink0_1(XdStorageEntry, onTargetDelete = OnDeletePolicy.CLEAR)

    @Suppress("propertyWrapping")
    var smtpDisabledForSpam by xdBooleanProp()

    @Suppress("propertyWrapping")
    internal var _enableSmtp: Boolean by xdBooleanProp("enableSmtp")
        private set

    private var _enableRestNotifications: Boolean by xdBooleanProp("enableRestNotifications")

    private var _enablePersistentNotifications: Boolean by xdBooleanProp("enablePersistentNotifications")

    /**
     * A base URL that cannot be parsed logs a warning and yields "Undefined" instead of throwing.
     */
    val baseUrlHost: String
        get() = try {
            URL(baseUrl).host
        } catch (e: MalformedURLException) {
            KLogging().logger.warn { "Can't parse host value from base URL $baseUrl" }
            "Undefined"
        }

    /**
     * Dumb mode, the spam flag and the stored flag must all allow SMTP, so setting true can still
     * read back false.
     */
    var enableSmtp: Boolean
        get() = !centralManager.isAppDumbMode() && !smtpDisabledForSpam && _enableSmtp
        set(value) {
            _enableSmtp = value
        }

    var enableRestNotifications: Boolean
        get() = !centralManager.isAppDumbMode() && _enableRestNotifications
        set(value) {
            _enableRestNotifications = value
        }

    var enablePersistentNotifications: Boolean
        get() = !centralManager.isAppDumbMode() && _enablePersistentNotifications
        set(value) {
            _enablePersistentNotifications = value
        }
}
