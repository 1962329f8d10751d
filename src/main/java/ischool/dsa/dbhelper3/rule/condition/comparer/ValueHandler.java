/*
 * Shared preparation that every single-value and IN comparer here runs on each raw value before
 * building SQL. The value passes a base check tied to the quote flag and the condition's named
 * validator, then goes through the input converter and SqlHelper.replaceSymbol. Validators
 * therefore see the unconverted text.
 */
package ischool.dsa.dbhelper3.rule.condition.comparer;

import ischool.dsa.dbhelper3.DBHelperContext;
import ischool.dsa.dbhelper3.error.DBHelperError;
import ischool.dsa.dbhelper3.rule.condition.Condition;
import ischool.dsa.dbhelper3.util.SqlHelper;
import ischool.dsa.dbhelper3.validator.BaseValidator;
import ischool.dsa.dbhelper3.validator.ValidatorProvider;
import ischool.dsa.exception.DSAServiceException;

public class ValueHandler {

    public static String processValue(DBHelperContext context, String value, Condition condition) {
        //Base Validator
        BaseValidator bv = new BaseValidator();


        try {
            bv.valid(value, condition.isQuote());

        } catch (Exception ex) {
            // A base check failure is rethrown as DSAServiceException with the value as its first
            // argument and the original message.
            throw new DSAServiceException(value, "", ex.getMessage());
        }

        try {
            ValidatorProvider.valid(context, condition.getValidator(), value);
        } catch (Exception ex) {
            // Validator failures report the value and validator name, but the caught exception is
            // not passed along as a cause.
            DBHelperError.VALIDATOR_INVALIDATE.throwException("The value 『" + value + "』was invalidated by Validator  『" + condition.getValidator() + "』");
        }

        // Conversion comes before replaceSymbol, so whatever the converter produces is still
        // passed through replaceSymbol.
        value = context.convert(condition.getInputConverter(), value);
        value = SqlHelper.replaceSymbol(value);

        return value;
    }
}
