/*
 * Checks and converts one element's text for a batch condition, returning it for the caller to
 * place into SQL. It runs the base check, then the condition's named validator, then the input
 * converter and SqlHelper.replaceSymbol, the same order ValueHandler.processValue uses. Validators
 * therefore see the raw text, and the converter's output still passes through replaceSymbol.
 */
package ischool.dsa.dbhelper3.rule.condition.comparer;

import ischool.dsa.dbhelper3.DBHelperContext;
import ischool.dsa.dbhelper3.error.DBHelperError;
import ischool.dsa.dbhelper3.rule.condition.Condition;
import ischool.dsa.dbhelper3.util.SqlHelper;
import ischool.dsa.dbhelper3.validator.BaseValidator;
import ischool.dsa.dbhelper3.validator.ValidatorProvider;
import ischool.dsa.exception.DSAServiceException;

import org.w3c.dom.Element;

public class BatchConditionInputer {

    public String getInputValue(DBHelperContext context, Condition condition, Element element) {
        String Value = element.getTextContent();
        //Base Validator
        BaseValidator bv = new BaseValidator();


        try {
            // The quote flag is handed to the base check, so what it accepts depends on whether
            // the value will be quoted.
            bv.valid(Value, condition.isQuote());

        } catch (Exception ex) {
            // Base check failures surface as DSAServiceException carrying only the original
            // message.
            throw new DSAServiceException(this, "", ex.getMessage());
        }

        try {
            ValidatorProvider.valid(context, condition.getValidator(), Value);
        } catch (Exception ex) {
            // The rejected value and validator name go into the message, and the validator's
            // exception is kept as the cause.
            DBHelperError.VALIDATOR_INVALIDATE.throwException(this, "Validator '" + condition.getValidator() + "' invalidate the value : " + Value, ex);
        }

        Value = context.convert(condition.getInputConverter(), Value);
        Value = SqlHelper.replaceSymbol(Value);

        return Value;
    }
}
