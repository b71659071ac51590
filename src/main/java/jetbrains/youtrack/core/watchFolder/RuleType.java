/*
 * Defines the kinds of watch rule, each as one bit in an int mask, together with the message keys
 * for its display name and description and a flag telling whether it sends notifications. Instance
 * methods set, clear, flip and test a rule's bit in a caller's mask without touching the other
 * bits. Static methods filter the notifying types into the lists offered for saved searches and
 * for tags, and combine the tag list into a cached mask.
 */
package jetbrains.youtrack.core.watchFolder;

import java.util.ArrayList;
import java.util.Arrays;

import jetbrains.exodus.util.ByteUtil;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public enum RuleType {
  /**
   * The first argument is a bit index rather than a mask, so this constant goes through the
   * constructor that shifts it and ends up with mask 2.
   */
  NOTIFY_ON_NEW_ISSUE(
      1,
      "rule_type.on_issue_created",
      "Rule.Notify_me_on_new_issue_creation",
      true
  ),
  NOTIFY_ON_ISSUE_UPDATE(
      2,
      "rule_type.on_issue_updated",
      "Rule.Notify_me_on_issue_update_includes_issue_resolution",
      true
  ),
  NOTIFY_ON_ISSUE_RESOLVE(
      3,
      "rule_type.on_issue_resolved",
      "Rule.Notify_me_on_issue_resolve",
      true
  ),
  NOTIFY_ON_COMMENT_POST(
      4,
      "rule_type.on_comment_posted",
      "Rule.Notify_me_on_comment_post",
      true
  ),
  NOTIFY_ON_VOTE(
      5,
      "rule_type.on_issue_voted",
      "Rule.Notify_me_on_issue_vote_unvote",
      true
  ),

  //special rules
  UNTAG_ON_RESOLVE(
      6,
      "rule_type.Untag_on_resolve",
      "Rule.Remove_tag_from_the_issue_when_issue_is_resolved",
      false
  ),

  //tag rules
  NOTIFY_ON_TAG(
      7,
      "rule_type.on_issue_tagged",
      "Rule.Notify_me_on_issue_tagged_with_this_tag",
      true
  ),
  NOTIFY_ON_UNTAG(
      8,
      "rule_type.on_issue_untagged",
      "Rule.Notify_me_on_issue_untagged_with_this_tag",
      true
  ),

  //special rules
  PINNED(
      9,
      "rule_type.Pinned",
      "Rule.Show_tag_saved_search",
      false
  ),
  /**
   * Shares its description key with PINNED, so both show the same description text.
   */
  UNPINNED(
      10,
      "rule_type.Unpinned",
      "Rule.Show_tag_saved_search",
      false
  ),
  /**
   * Bit index 11 gives this type the mask 2048, the highest bit used by any constant.
   */
  NOTIFY_ON_TIME_TRACKING(11, "rule_type.on_time_tracking_activity", "Rule.Notify_me_on_time_tracking_changes", true);


  //---------------------------------------------------------- instance

  public final int mask;
  private String nameLocalizationId;
  private String descriptionLocalizationId;
  /**
   * Only types with this flag set are considered by getSavedSearchesRuleTypes and
   * getTagsRuleTypes.
   */
  private boolean notify;

  /**
   * Takes a finished mask and is reached only from the constructor below, which tells the two
   * apart by parameter order (boolean before or after the description key).
   */
  RuleType(int mask,
           String nameLocalizationId,
           boolean notify,
           String descriptionLocalizationId) {
    this.mask = mask;
    this.nameLocalizationId = nameLocalizationId;
    this.descriptionLocalizationId = descriptionLocalizationId;
    this.notify = notify;
  }

  RuleType(int bit,
           String nameLocalizationId,
           String descriptionLocalizationId,
           boolean notify) {
    // Turns the bit index into a single-bit mask by shifting 1 left, so NOTIFY_ON_ISSUE_RESOLVE
    // with index 3 gets 8.
    this(ByteUtil.shiftLeft(1, bit), nameLocalizationId, notify, descriptionLocalizationId);
  }

  /**
   * For NOTIFY_ON_ISSUE_UPDATE (mask 4) and currentMask 10, value true gives 14 and value false
   * gives 10, because bit 4 is not set in 10.
   */
  public int set(int currentMask, boolean value) {
    int result;
    if (value) {
      result = ByteUtil.or(currentMask, mask);
    } else {
      // Clears only this rule's bit by ANDing with its complement (xor with -1), leaving every
      // other bit in currentMask as it was.
      result = ByteUtil.and(currentMask, ByteUtil.xor(mask, -1));
    }
    return result;
  }

  /**
   * Flips only this rule's bit: 10 becomes 14 and 14 goes back to 10.
   */
  public int toggle(int currentMask) {
    return ByteUtil.xor(currentMask, mask);
  }

  public boolean is(int currentMask) {
    return RuleType.is(currentMask, mask);
  }

  /**
   * Looks up the localizer bean on each call, so the text follows the locale in effect at that
   * moment.
   */
  public String getName() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg(nameLocalizationId, new Object[0]);
  }

  public String getDescription() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg(descriptionLocalizationId, new Object[0]);
  }

  public boolean isNotify() {
    return notify;
  }

  //---------------------------------------------------------- static

  public static Iterable<RuleType> getRuleTypes() {
    return Arrays.asList(RuleType.values());
  }

  /**
   * Yields the notifying types other than the two tag ones: new issue, update, resolve, comment,
   * vote and time tracking.
   */
  public static Iterable<RuleType> getSavedSearchesRuleTypes() {
    return Sequence.fromIterable(getRuleTypes()).where(new IWhereFilter<RuleType>() {
      public boolean accept(RuleType it) {
        return it.isNotify();
      }
    }).subtract(ListSequence.fromList(ListSequence.fromListAndArray(new ArrayList<RuleType>(), RuleType.NOTIFY_ON_TAG, RuleType.NOTIFY_ON_UNTAG)));
  }

  /**
   * Yields every notifying type except NOTIFY_ON_NEW_ISSUE: update, resolve, comment, vote, tag,
   * untag and time tracking.
   */
  public static Iterable<RuleType> getTagsRuleTypes() {
    return Sequence.fromIterable(getRuleTypes()).where(new IWhereFilter<RuleType>() {
      public boolean accept(RuleType it) {
        return it.isNotify();
      }
    }).subtract(Sequence.fromIterable(Sequence.<RuleType>singleton(NOTIFY_ON_NEW_ISSUE)));
  }

  /**
   * -1 marks that the mask has not been built yet; no real combination of these bits can equal -1.
   */
  private static int TAGS_RULE_MASK = -1;

  /**
   * Built on the first call and stored: 4+8+16+32+128+256+2048 gives 2492.
   */
  public static int getTagsRuleMask() {

    int mask = TAGS_RULE_MASK;
    if (mask == -1) {
      mask = 0;
      for (RuleType ruleType : Sequence.fromIterable(getTagsRuleTypes())) {
        mask |= ruleType.mask;
      }
      TAGS_RULE_MASK = mask;
    }
    return mask;
  }

  public static int getTagsRuleMaskWithPin() {
    // Adds the PINNED bit (512) to the tags mask, so 2492 becomes 3004.
    return PINNED.set(RuleType.getTagsRuleMask(), true);
  }

  public static int getMaskWithPin() {
    // Returns only the PINNED bit (512), with no notification bits.
    return PINNED.mask;
  }

  /**
   * True when the two masks share at least one bit, so a matchingMask with several bits set
   * matches if any one of them is set.
   */
  public static boolean is(int mask, int matchingMask) {
    return (ByteUtil.and(mask, matchingMask) != 0);
  }
}
