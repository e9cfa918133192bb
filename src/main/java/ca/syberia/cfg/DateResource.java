/*
 * A configuration resource whose value is a date, typed NmxSchema.DATATYPE_DATE and checked by a
 * DateValidator whose bounds the setters narrow.
 */
package ca.syberia.cfg;

import ca.syberia.cfg.validate.DateValidator;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxSchema;

public class DateResource extends ConfigResource {
    public DateResource(InstrumentId instrumentId, NmxField resourceUri, NmxField type) {
        this(resourceUri, type, new DateValidator(instrumentId));
    }

    protected DateResource(NmxField resourceUri, NmxField type, DateValidator dateValidator) {
        super(resourceUri, type, dateValidator, true, null, NmxSchema.DATATYPE_DATE);
    }

    public DateResource(InstrumentId instrumentId, NmxField resourceUri) {
        // Uses ConfigSchema.TYPE_DATE as the resource type.
        this(instrumentId, resourceUri, ConfigSchema.TYPE_DATE);
    }

    public void setMinTime(long minTime) {
        ((DateValidator)getValidator()).setMinTime(minTime);
    }

   public void setMaxTime(long maxTime) {
       ((DateValidator)getValidator()).setMaxTime(maxTime);
    }
}
