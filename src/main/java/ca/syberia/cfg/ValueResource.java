package ca.syberia.cfg;

import ca.syberia.field.NmxField;

import java.util.Observer;

/**
 * A resource holding one NmxField value, changed only through a validating setter and observable
 * by registered observers.
 */
public interface ValueResource extends Resource {
	
    /**
     * Set the value of this resource if it is valid
     * 
     * @param value The new value
     * @throws ValidationException
     */
    public abstract void setValueIfValid(NmxField value)
            throws ValidationException;
    
    /**
     * Get the value for this resource
     * @return the value
     */
    public abstract NmxField getValue();
    
    public abstract void addObserver(Observer observer);
}
