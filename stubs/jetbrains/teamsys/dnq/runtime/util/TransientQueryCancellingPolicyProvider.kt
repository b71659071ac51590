// Stand-in for the entity store's provider of the query cancelling policy of new transactions.
package jetbrains.teamsys.dnq.runtime.util

import jetbrains.exodus.entitystore.QueryCancellingPolicy

interface TransientQueryCancellingPolicyProvider {
    val queryCancellingPolicy: QueryCancellingPolicy?
}
