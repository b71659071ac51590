/*
 * Models kinds of watch notification rules, each owning one bit of an int mask plus localization
 * ids for its name and description. Instance methods set, clear, toggle and test that bit in a
 * caller's mask; the companion lists rule types and caches the combined mask of all tag rule
 * types.
 */
package jetbrains.youtrack.core.watch

import jetbrains.exodus.util.ByteUtil
import jetbrains.youtrack.core.l10n.localizer

enum class RuleType(
    private val nameLocalizationId: String,
    private val descriptionLocalizationId: String,
    val mask: Int
) {

    NOTIFY_ON_NEW_ISSUE(1, "rule_type.on_issue_created", "Rule.Notify_me_on_new_issue_creation"),
    NOTIFY_ON_ISSUE_UPDATE(2, "rule_type.on_issue_updated", "Rule.Notify_me_on_issue_update_includes_issue_resolution"),
    NOTIFY_ON_ISSUE_RESOLVE(3, "rule_type.on_issue_resolved", "Rule.Notify_me_on_issue_resolve"),
    NOTIFY_ON_COMMENT_POST(4, "rule_type.on_comment_posted", "Rule.Notify_me_on_comment_post"),
    NOTIFY_ON_VOTE(5, "rule_type.on_issue_voted", "Rule.Notify_me_on_issue_vote_unvote"),
    NOTIFY_ON_TAG(7, "rule_type.on_issue_tagged", "Rule.Notify_me_on_issue_tagged_with_this_tag"),
    NOTIFY_ON_UNTAG(8, "rule_type.on_issue_untagged", "Rule.Notify_me_on_issue_untagged_with_this_tag"),
    NOTIFY_ON_TIME_TRACKING(11, "rule_type.on_time_tracking_activity", "Rule.Notify_me_on_time_tracking_changes");

    /**
     * Turns the bit position into the rule's single-bit mask; positions must stay distinct so rule
     * masks never overlap.
     */
    constructor(bit: Int, nameLocalizationId: String, descriptionLocalizationId: String) : this(
        nameLocalizationId,
        descriptionLocalizationId,
        ByteUtil.shiftLeft(1, bit)
    )


    /**
     * True sets this rule's bit; false clears it by and-ing with the rule mask xor -1, its
     * complement, leaving other bits untouched.
     */
    fun set(mask: Int, value: Boolean) =
        if (value) ByteUtil.or(mask, this.mask) else ByteUtil.and(mask, ByteUtil.xor(this.mask, -1))


    fun matches(mask: Int) = Companion.matches(mask, this.mask)

    fun toggle(mask: Int) = ByteUtil.xor(mask, this.mask)

    fun getName(): String = localizer.localizedMsg(nameLocalizationId)

    val description: String
        get() = localizer.localizedMsg(descriptionLocalizationId)

    companion object {
        fun getRuleTypes(): Iterable<RuleType> = RuleType.values().asIterable()

        fun getSavedSearchesRuleTypes(): Iterable<RuleType> = getRuleTypes().minus(listOf(NOTIFY_ON_TAG, NOTIFY_ON_UNTAG))

        fun getTagsRuleTypes(): Iterable<RuleType> = getRuleTypes()

        // -1 means not yet computed; getTagsRuleMask fills it on first call.
        private var TAGS_RULE_MASK = -1

        fun getTagsRuleMask(): Int {
            var mask = TAGS_RULE_MASK
            if (mask == -1) {
                mask = 0
                for (ruleType in getTagsRuleTypes()) {
                    mask = mask or ruleType.mask
                }
                TAGS_RULE_MASK = mask
            }
            return mask
        }

        @JvmOverloads
        fun matches(mask: Int, matchingMask: Int = mask) = ByteUtil.and(mask, matchingMask) != 0
    }
}
