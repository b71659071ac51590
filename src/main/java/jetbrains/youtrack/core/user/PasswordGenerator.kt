package jetbrains.youtrack.core.user

import jetbrains.youtrack.core.persistent.user.XdUser
import org.apache.commons.codec.digest.DigestUtils
import org.apache.commons.lang3.RandomStringUtils

object PasswordGenerator {
    /**
     * Gives the user a random password that nobody knows, stored salted and hashed.
     */
    fun generateFor(user: XdUser) {
        user.salt = RandomStringUtils.secure().nextAlphanumeric(16)
        user.password = DigestUtils.sha256Hex(user.salt + RandomStringUtils.secure().nextAlphanumeric(32))
    }
}
