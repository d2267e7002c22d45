package de.melrorio.gipp.tool.miniseed;

import de.melrorio.gipp.common.seis.miniseed.Record;

import java.util.ArrayList;
import java.util.List;

/**
 * The set of methods to correct or "fix" miniSEED records.
 */
public class EditingRule {

   private final List<Condition> conditionList = new ArrayList<>();
   private final List<Action> actionList = new ArrayList<>();

   /**
    * Instantiates the rule with the given conditions and actions.
    * 
    * @param preconditions The conditions that must be matched for executing
    * the correction or <code>null</code> to unconditionally execute the correction.
    * @param operations A list of operations to be executed against a miniSEED
    * record in case the conditions are true. The actions will be performed
    * in the given list order.
    */
   public EditingRule(
         List<Condition> preconditions,
         List<Action> operations) {

      // A null list counts as empty. The entries are copied into this rule's own lists, so later
      // changes to the caller's lists do not affect the rule. Null entries are copied too.
      if (preconditions != null) {
         conditionList.addAll(preconditions);
      }
      if (operations != null) {
         actionList.addAll(operations);
      }
   }

   /**
    * Instantiates the empty rule with no operations and conditions.
    */
   public EditingRule() {
      this(null, null);
   }

   /**
    * Adds a test criterion to the planned list of selection criteria to which
    * the processed miniSEED record needs to be tested successfully.
    * 
    * @param currentCondition The test criterion to be added to the ones to be complied
    * with.
    * 
    * @return Returns <code>true</code> if the criterion was added successfully
    * or <code>false</code> if the criterion is <em>null</em> and rejected.
    */
   public boolean addCondition(Condition currentCondition) {
      if (currentCondition == null) {
         return false;
      }

      return conditionList.add(currentCondition);
   }

   /**
    * Adds an action to the planned list of modifications for the processed miniSEED data.
    * 
    * @param currentAction The action to be added to the list of edits of the previously saved
    * <code>Action</code>s.
    * 
    * @return Returns <code>true</code> if the executing action was added
    * successfully or <code>false</code> if the action is <em>null</em> and rejected.
    */
   public boolean addAction(Action currentAction) {
      if (currentAction == null) {
         return false;
      }

      return actionList.add(currentAction);
   }

   /**
    * Runs all actions against the record if it complies with all conditions.
    * 
    * @param record A miniSEED record to process.
    * @return Returns <code>true</code> if the modifications were made successfully
    * and <code>false</code> if the record did not comply with a condition or
    * at least one of the actions could not be executed.
    */
   public boolean execute(Record record) {
      // All conditions must hold, and testing stops at the first one that fails. With no
      // conditions, the actions always run. Null entries, which can only come from the
      // constructor, are skipped.
      for (Condition condition : conditionList) {
         if (condition != null) {
            if (!condition.comply(record)) {
               return false;
            }
         }
      }

      // Actions run in list order and stop at the first one that returns false. Actions that
      // already ran are not undone, so the record may be left partly modified. Exceptions from an
      // action propagate.
      for (Action task : actionList) {
         if (task != null) {
            if (!task.execute(record)) {
               return false;
            }
         }
      }

      return true;
   }

   @Override
   public String toString() {
      StringBuilder buffer = new StringBuilder();
      if (actionList.size() == 0) {
         buffer.append("NO OPERATION");
      } else {
         buffer.append(actionList);
      }
      if (conditionList.size() == 0) {
         // Prepended so the prefix comes before the action list. An empty rule prints "ALWAYS DO
         // NO OPERATION".
         buffer.insert(0, "ALWAYS DO ");
      } else {
         buffer.append(" IF ").append(conditionList);
      }
      return buffer.toString();
   }
}
