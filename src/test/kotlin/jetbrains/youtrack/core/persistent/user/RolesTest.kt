/*
 * Checks roles and where they are granted. A role holds a set of permissions. An authority holder,
 * either a user or a group, gets a role through an XdAssignedRole. Each assigned role pairs one
 * role with one scope: the global scope, a project scope or an organization scope. The tests
 * follow how deleting a grant, an organization or a role spreads to the other entities.
 */
package jetbrains.youtrack.core.persistent.user

import jetbrains.youtrack.core.TestStore
import jetbrains.youtrack.core.newTestUser
import jetbrains.youtrack.core.persistent.XdOrganization
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.security.Permission.CREATE_ISSUE
import jetbrains.youtrack.core.security.Permission.READ_ISSUE
import jetbrains.youtrack.core.security.Permission.UPDATE_ISSUE
import jetbrains.youtrack.core.transactional
import kotlinx.dnq.query.first
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.query.size
import kotlinx.dnq.query.toList
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class RolesTest {
    private val testStore = TestStore()

    @AfterEach
    fun close() = testStore.close()

    /**
     * Creates the assigned role and adds it to the holder's `grantedRoles`, so the grant is
     * reachable from the user or group.
     */
    private fun XdAuthorityHolder.grant(role: XdRole, scope: XdAccessScope) =
            XdAssignedRole.new { this.role = role; this.scope = scope }.also { grantedRoles.add(it) }

    @Test
    fun `a role adds, removes and checks permissions`() {
        transactional {
            // READ_ISSUE is added twice and UPDATE_ISSUE is added and then removed. The committed
            // role holds the set {READ_ISSUE}, and `hasPermission` is true only for READ_ISSUE.
            XdRole.new { name = "Developer" }.apply {
                addPermission(READ_ISSUE)
                addPermission(UPDATE_ISSUE)
                addPermission(READ_ISSUE)
                removePermission(UPDATE_ISSUE)
            }
        }
        transactional {
            val role = XdRole.all().first()
            assertEquals(setOf(READ_ISSUE), role.permissions.toSet())
            assertTrue(role.hasPermission(READ_ISSUE))
            assertFalse(role.hasPermission(UPDATE_ISSUE) || role.hasPermission(CREATE_ISSUE))
        }
    }

    @Test
    fun `a role is granted in the global, a project's and an organization's scope and revoked`() {
        transactional {
            val (ann, role) = newTestUser("ann") to XdRole.new { name = "Developer" }
            val project = XdProject.new { name = "Demo"; shortName = "DEMO"; leader = ann }
            val organization = XdOrganization.new()
            // `getOrCreate` returns the scope already made for the same project or organization
            // instead of creating a second one.
            assertSame(XdProjectScope.getOrCreate(project), XdProjectScope.getOrCreate(project))
            assertSame(XdOrganizationScope.getOrCreate(organization), XdOrganizationScope.getOrCreate(organization))
            ann.grant(role, XdGlobalScope.get())
            ann.grant(role, XdOrganizationScope.getOrCreate(organization))
            // The project team is the group named after the project, "Demo Team", which the next
            // transaction finds by that name.
            project.team.grant(role, XdProjectScope.getOrCreate(project))
        }
        transactional {
            // The first word of the scope's `debugDescription` names the kind of scope. Ann's
            // grants come back global first, then organization.
            assertEquals(listOf("global", "organization"), XdUser.findUser("ann")!!.grantedRoles.toList().map { it.scope.debugDescription.substringBefore(" ") })
            assertEquals("project", XdUserGroup.find("Demo Team")!!.grantedRoles.first().scope.debugDescription.substringBefore(" "))
        }
        // revoking a grant leaves the role and the scope
        transactional { XdUser.findUser("ann")!!.grantedRoles.first().delete() }
        transactional {
            // After the global grant is deleted, the role and the global scope still exist.
            assertEquals(1, XdRole.all().size())
            assertEquals(1, XdGlobalScope.all().size())
        }
        // deleting the organization deletes its scope and the grants in it, deleting the role its grants
        transactional { XdOrganization.all().first().delete() }
        transactional {
            assertTrue(XdOrganizationScope.all().isEmpty)
            // Ann's remaining grant was in the organization's scope, so deleting the organization
            // leaves her with none. Deleting the role then removes the team's project grant, which
            // leaves no assigned roles at all.
            assertTrue(XdUser.findUser("ann")!!.grantedRoles.isEmpty)
            XdRole.all().first().delete()
        }
        transactional { assertTrue(XdAssignedRole.all().isEmpty) }
    }
}
