/*
 * Answers configuration questions from a read-only set of RDF triples about resources, such as
 * labels, units, data types, validators, valid-value lists, entry limits, parents and template
 * owners. Triples with the RDF_VALUE predicate are treated as data and all others as metadata. A
 * mark taken from MonotonicTime is raised whenever a metadata triple changes, and callers compare
 * a mark they saved earlier through isMetadataChanged. Many getters that find nothing on a view
 * resource retry on the model that getModelForView returns. Ambiguity exceptions from
 * MetaBundleReadOnly are mostly caught here, logged, and turned into null, -1 or empty results.
 */
package ca.syberia.cfg;

import ca.syberia.cfg.validate.RangeValidator;
import ca.syberia.field.NmxBoolean;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.NmxSchema;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.rdf.MetaBundleReadOnly;
import ca.syberia.rdf.MultipleValuesException;
import ca.syberia.rdf.RdfModel;
import ca.syberia.rdf.RdfModelFactory;
import ca.syberia.rdf.RdfModelReadOnly;
import ca.syberia.rdf.SchemaException;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.TriplesBundle;
import ca.syberia.rdf.schema.Label;
import ca.syberia.util.Log;
import ca.syberia.util.MonotonicTime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ResourceInfoReadOnly extends MetaBundleReadOnly implements ConfigurationRdfModelReadOnly
{
  /**
   * Increasing mark of the last metadata change. Callers save it and later pass it to
   * isMetadataChanged; an equal value means nothing but data has changed since then.
   */
  private long m_lastMetadataChangeMark;


  public ResourceInfoReadOnly(RdfModelReadOnly model)
  {
    super(model);
    // The input is checked for duplicate values before the first metadata mark is taken.
    TriplesBundle.assertNoDuplicateValues(model);
    changedMetadata();
  }

  public ResourceInfoReadOnly(Collection<Triple> triples)
  {
    super(triples);
    TriplesBundle.assertNoDuplicateValues(triples);
    changedMetadata();
  }
  
  
  /**
   * Copies keep the source's mark rather than taking a new one, so a mark saved from the original
   * still reads as unchanged on the copy.
   */
  protected ResourceInfoReadOnly(ResourceInfoReadOnly modelToCopy)
  {
    super(modelToCopy);
    TriplesBundle.assertNoDuplicateValues(modelToCopy);
    m_lastMetadataChangeMark = modelToCopy.m_lastMetadataChangeMark;
  }

  /**
   * Any difference counts as a change, whether the saved mark is older or newer than the current
   * one.
   */
  public final boolean isMetadataChanged(long mark)
  {
    return m_lastMetadataChangeMark != mark;
  }

  
  /**
   * Sets the mark directly, skipping the forced increase that changedMetadata applies.
   */
  final void setLastMetadataChangeMark(long lastMetadataChangeMark)
  {
    m_lastMetadataChangeMark = lastMetadataChangeMark;
  }


  public final long getLastMetadataChangeMark()
  {
    return m_lastMetadataChangeMark;
  }
  
  
  protected final void changedMetadata()
  {
    long time = MonotonicTime.mark();
    // The clock can return a mark equal to or below the last one, for example two changes within
    // one tick: last 100, clock 100, stored 101. This keeps every change distinct, so
    // isMetadataChanged never misses one.
    if (time <= m_lastMetadataChangeMark) time = m_lastMetadataChangeMark + 1;
    m_lastMetadataChangeMark = time;
  }
  
  
  
  /**
   * Only metadata edits move the mark; adding or removing RDF_VALUE data triples leaves saved
   * marks valid.
   */
  protected void changed(Triple triple)
  {
    if (!triple.isValueTriple()) changedMetadata();
  }
  
  
   
  public RdfModel getDataTriples()
  {
    return getDataTriples(this);
  }
    
  /**
   * Data is exactly the set of triples whose predicate is RDF_VALUE.
   */
  public Collection<Triple> getDataAsCollection() {
      return getCollectionWithPredicate(PredefinedTokens.RDF_VALUE);
      
  }

  /**
   * Works on any model passed in, not just this one, so getMetadataTriples(RdfModelReadOnly) can
   * use it on another set of triples.
   */
  protected RdfModel getDataTriples(RdfModelReadOnly triples)
  {
    return triples.getWithPredicate(PredefinedTokens.RDF_VALUE);
  }
  
  
  public Collection<Triple> getMetadataAsCollection() {
      return getCollectionWithoutPredicate(PredefinedTokens.RDF_VALUE);
  }
  
  /**
   * Builds a new model from every triple whose predicate is not RDF_VALUE, the complement of
   * getDataAsCollection.
   */
  public RdfModel getMetadataTriples()
  {
    return RdfModelFactory.load(getMetadataAsCollection());
  }
  
  
  /**
   * Reaches the same split by another route: it copies the whole input model, then removes each
   * RDF_VALUE triple from the copy.
   */
  protected RdfModel getMetadataTriples(RdfModelReadOnly triples)
  {
    Collection<Triple> data = getDataTriples(triples).getTriples();
    RdfModel result = RdfModelFactory.load(triples);
    for (Triple triple: data) result.removeTriple(triple);
    
    return result;
  }
  

  /**
   * Recurses through the view-to-model chain, so a view of a view still finds a value held further
   * down. The search stops at the first value found or at a resource that is not a view.
   */
  public NmxField getValue(NmxField resourceUri)
  {
    NmxField value = getDataObject(resourceUri, PredefinedTokens.RDF_VALUE);
    if (value == null && isView(resourceUri))
    {
      return getValue(getModelForView(resourceUri));
    }
    return value;
  }

  public Triple getValueTriple(NmxField resourceUri)
  {
    return getSingleTriple(resourceUri, PredefinedTokens.RDF_VALUE);
  }


  /**
   * False both when there is no single value triple and when the value is a resource rather than a
   * literal.
   */
  public boolean isValueLiteral(NmxField resource)
  {
    Triple triple = getSingleTriple(resource, PredefinedTokens.RDF_VALUE);
    return triple != null && triple.isLiteral();
  }
  

  /**
   * Several resources of the type are logged under code 23 and give null, so the result looks the
   * same as when no resource of that type exists.
   */
  @Override public NmxField getResource(NmxField type)
  {
      try{
        return super.getResource(type);    
      
      } catch (MultipleValuesException ex) {
          Log.warning(this, 23, "Multiple resources of type: "+type);
          return null;
      }
  }

  @Override public Collection<NmxField> getResources(NmxField type, int index)
  {
    return super.getResourcesOfType(type, index);
  }
  
  
  /**
   * Same handling as the single-type lookup, logged under code 24.
   */
  @Override public NmxField getResource(NmxField parentType, int parentIndex,
                                  NmxField type, int index)
  {
      
      try{
        return super.getResource(parentType, parentIndex, type, index);       
      } catch (MultipleValuesException ex) {
          Log.warning(this, 24, "Multiple resources of type: "+type);
          return null;
      }
  }


  @Override public List<NmxField> getResources(NmxField parentType, int parentIndex,
                                  NmxField type, int index)
  {
    return super.getResources(parentType, parentIndex, type, index);
  }
  
  
  @Override
  public RdfModel getResourceData(NmxField resourceUri)
  {
    return super.getWithSubject(resourceUri);    
  }
  
  /**
   * Holds one lookup so that getFieldFromModelOrView can run it first on a resource and then on
   * that resource's model. A MultipleValuesException thrown by the lookup passes straight out to
   * the caller.
   */
  protected interface Getter<T> {
      public T get(NmxField subject) throws MultipleValuesException;
  }

  protected interface FieldGetter extends Getter<NmxField>{}
  
  /**
   * Falls back only one step: the getter runs on the view's model directly, not recursively. A
   * view of a view whose values sit two levels down therefore gets null here, unlike getValue.
   */
  private <T> T getFieldFromModelOrView(Getter<T> getter, NmxField resource)
          throws MultipleValuesException {
      
      T result = getter.get(resource);
      if (result == null && isView(resource))
      {
        NmxField modelForView = getModelForView(resource);
        if (modelForView != null)
            return getter.get(modelForView);
      }
      return result;
  }

  /**
   * Repeated labels are logged under code 81 and give null; the same pattern is used for units,
   * data type and comments.
   */
  public Label getLabel(NmxField resource)
  {
      try{
        return getFieldFromModelOrView(new Getter<Label>(){
          @Override
          public Label get(NmxField subject) {
              return superGetLabel(subject);               
            }                
        }, resource);
      } catch (MultipleValuesException e) {
          Log.warning(this, 81, "Multiple values for label of " + resource);
          return null;
      }
  }   
    
  /**
   * Inside an anonymous Getter, super refers to that anonymous class's parent, so these
   * package-private bridge methods are how the Getters reach MetaBundleReadOnly's versions.
   */
  Label superGetLabel(NmxField resourceUri)
  {
      return super.getLabel(resourceUri);
  }
  
  
  public NmxField getLabelField(NmxField resourceUri)
  {
      try{
        return getFieldFromModelOrView(new FieldGetter(){
          @Override
          public NmxField get(NmxField subject) {
              return superGetLabelField(subject);               
            }                
        }, resourceUri);
      } catch (MultipleValuesException e) {
          Log.warning(this, 81, "Multiple values for label of " + resourceUri);
          return null;
      }
  }
  
  NmxField superGetLabelField(NmxField resourceUri){
      return super.getLabelField(resourceUri);
  }

  
  /**
   * Reverse lookup: returns the subjects that point at labelReferent through the label-reference
   * predicate.
   */
  public Collection<NmxField> getLabelReferrers(NmxField labelReferent)
  {
      return getSubjectsWithPredicateObject(
              PredefinedTokens.NMX_TERMS_LABEL_REFERENCE, labelReferent);
  }

  /**
   * Follows the whole chain of views recursively. If no level has a label, the result is the
   * resource's text form, never null, so callers can always show something.
   */
  public String getConfigLabel(NmxField resourceUri)
  {
    String label = getLabelString(resourceUri);
    if (label == null)
    {
      NmxField modelForView = getModelForView(resourceUri);
      if (modelForView != null)
        label = getConfigLabel(modelForView);
    }
    if (label == null)
    {
      return resourceUri.toString(); 
    }
    return label;
  }

  public NmxField getUnits(NmxField resourceUri)
  {
      try {
          return getFieldFromModelOrView(new FieldGetter() {
              @Override
              public NmxField get(NmxField subject) {
                  return superGetUnits(subject);
              }
          }, resourceUri);
      } catch (MultipleValuesException e) {
          Log.warning(this, 81, "Multiple values for units of " + resourceUri);
          return null;
      }
  }
    
  NmxField superGetUnits(NmxField resourceUri){
      return super.getUnits(resourceUri);
    }
  

  /**
   * Unlike the label getters, an ambiguous owner gives null without writing a log entry.
   */
  public NmxField getOwnerOfResource(NmxField resourceUri)
  {
    try
    {
      return super.getOwnerOfResource(resourceUri);
    }
    catch (MultipleValuesException e)
    {
      return null;
    }
  }


  /**
   * Treats an empty collection the same as null and then retries on the model, recursively through
   * chained views.
   */
  public Collection<NmxField> getPermissions(NmxField resourceUri)
  {
    Collection<NmxField> permissions
      = super.getObjectsWithSubjectPredicate(resourceUri, ConfigSchema.TERMS_AUTHORIZEDPERMISSION);
    if ((permissions == null || permissions.size() < 1) && isView(resourceUri)) 
    {
      NmxField modelForView = getModelForView(resourceUri);
      if (modelForView != null)
        return getPermissions(modelForView);
    }
    return permissions;
  }

  
  /**
   * Uses the value only when exactly one is stated, and casts it to NmxNumber. Otherwise it tries
   * the view's model and finally returns Integer.MAX_VALUE to mean no limit. Example: a view with
   * no digit count whose model states 5 returns 5. A non-view resource with two stated values
   * returns MAX_VALUE.
   */
  public int getTotalDigits(NmxField resourceUri)
  {
    Collection<NmxField> totalDigits
      = super.getObjectsWithSubjectPredicate(resourceUri, PredefinedTokens.XSD_TOTALDIGITS);
    if (totalDigits != null && totalDigits.size() == 1)
    {
      return ((NmxNumber)totalDigits.iterator().next()).intValue();
    }
    else if (isView(resourceUri))
    {
      return getTotalDigits(getModelForView(resourceUri));
    }
    else
    {
      return Integer.MAX_VALUE;
    }
  }

  /**
   * Reads only the resource's own triples, without view fallback. Anything other than a single
   * value gives Integer.MAX_VALUE.
   */
  public int getFractionDigits(NmxField resourceUri)
  {
    Collection<NmxField> digits
      = super.getObjectsWithSubjectPredicate(resourceUri, PredefinedTokens.XSD_FRACTIONDIGITS);
    if (digits != null && digits.size() == 1)
    {
      return ((NmxNumber)digits.iterator().next()).intValue();
    }
    else
    {
      return Integer.MAX_VALUE;
    }
  }


  public NmxField getDataType(NmxField resourceUri)
  {
      try {
          return getFieldFromModelOrView(new FieldGetter() {
              @Override
              public NmxField get(NmxField subject) {
                  return superGetDataType(subject);
              }
          }, resourceUri);
      } catch (MultipleValuesException e) {
          Log.warning(this, 81, "Multiple values for data type of " + resourceUri);
          return null;
      }
  }
    
  NmxField superGetDataType(NmxField resourceUri)
  {
      return super.getDataType(resourceUri);
  }


  /**
   * Reads only the view's own triples and does not fall back to the model.
   */
  public NmxField getValidatorView(NmxField view)
  {
    return super.getSingleObject(view, ConfigSchema.TERMS_VALIDATOR_VIEW);
  }


  public NmxField getSortOrder(NmxField resourceUri)
  {
    return getSingleObjectEvenIfMultiple(resourceUri, ConfigSchema.TERMS_SORTORDER);
  }


  public Collection<NmxField> getAllResourceUris()
  {
    return super.getSubjects();
  }


  /**
   * Takes getSingleObject first. If that yields null, it uses the first of all objects for the
   * pair in collection iteration order, or null if there are none.
   */
  protected NmxField getSingleObjectEvenIfMultiple( NmxField subject, NmxField predicate)
  {
    NmxField result = super.getSingleObject(subject, predicate);
    if (result == null)
    {
      Collection<NmxField> objects = super.getObjectsWithSubjectPredicate(subject, predicate);
      if (objects != null && objects.size() > 0)
      {
        result = objects.iterator().next();
      }
    }
    return result;
  }


  public NmxField getMinimumValue(NmxField resourceUri)
  {
    return super.getMinimumValue(resourceUri);
  }


  public NmxField getMaximumValue(NmxField resourceUri)
  {
    return super.getMaximumValue(resourceUri);
  }


  public NmxField getCommentField( NmxField resourceUri)
  {
      try {
          return getFieldFromModelOrView(new FieldGetter() {
              @Override
              public NmxField get(NmxField subject) {
                  return superGetCommentField(subject);
              }
          }, resourceUri);
      } catch (MultipleValuesException e) {
          Log.warning(this, 81, "Multiple values for comments of " + resourceUri);
          return null;
      }
  }

  NmxField superGetCommentField(NmxField resourceUri)
  {
    return super.getCommentField(resourceUri);
  }


  /**
   * Resources are modifiable by default: true is returned when neither the resource nor any model
   * down the view chain states a value. A stated value is cast to NmxBoolean.
   */
  public boolean isModifiable(NmxField resourceUri)
  {
      NmxField answer = getSingleObjectEvenIfMultiple(resourceUri,
                NmxSchema.TERMS_MODIFIABLE);        
    if (answer == null) 
    {
      if (isView(resourceUri))
      {
        NmxField modelForView = getModelForView(resourceUri);
        if (modelForView != null)
           return isModifiable(modelForView);
      }
      return true;
    }
    else
    {
      return ((NmxBoolean)answer).is();
    }
  }
  
  
  /**
   * Checks only the resource's own validator triples, with no view fallback, so a view can return
   * false here while getValidator finds its model's validator.
   */
  public boolean hasValidator(NmxField resource)
  {
    Collection<NmxField> validators = super.getObjectsWithSubjectPredicate(resource, ConfigSchema.TERMS_VALIDATOR);
    return validators != null && validators.size() > 0;
  }
  
  /**
   * Looks in this order: the resource's validator (getValidator already tries one model step),
   * then the view's validator view, then the validator of the view's model. Ambiguity anywhere
   * gives null without logging.
   */
  public NmxField getValidatorType(NmxField resource)
  {
    try 
    {
      NmxField validator = getValidator(resource);
  
      if (validator == null && isView(resource))
      {
        validator = getValidatorView(resource);
  
        if (validator == null) 
        {
          NmxField resourceModel = getModelForView(resource);
          
          if (resourceModel == null) 
            return null;
          
          validator = getValidator(resourceModel);
  
          if (validator == null) 
            return null;
          else
            return getType(validator);
        }
  
        // the view has a validator view too
        else 
        {
          // When the view has its own validator view, the type is taken from that validator view's
          // model, not from the validator view itself.
          return getType(getModelForView(validator));
        }      
      }
      else //the resource has a validator
      { 
        return getType(validator);
      }
    }
    catch (MultipleValuesException e)
    {
      //ignore
    }
    return null;
  } 
  
  
  /**
   * Unlike the other getters, ambiguity is passed to the caller rather than logged.
   */
  public NmxField getValidator(NmxField resourceUri)
    throws MultipleValuesException
  {
      return getFieldFromModelOrView(new FieldGetter(){
          @Override
          public NmxField get(NmxField subject)
                  throws MultipleValuesException {
              return superGetValidator(subject);              
          }              
      }, resourceUri);      
  }
  
  
  NmxField superGetValidator(NmxField resourceUri)
          throws MultipleValuesException{       
      return super.getObjectWithSubjectPredicate(resourceUri, ConfigSchema.TERMS_VALIDATOR);           
  }
  

  protected Collection<NmxField> getValidatorUris(NmxField resource)
  {
    return super.getObjectsWithSubjectPredicate(resource, ConfigSchema.TERMS_VALIDATOR);
  }


  public float[] getValidRange(NmxField resource)
  {
    try {
      // getValidator runs twice, once for the subclass test and once for loading. A
      // MultipleValuesException from either is logged below and leads to the default range.
      if (hasValidator(resource) && isResourceSubClassOf(getValidator(resource), ConfigSchema.TYPE_VALIDATOR_RANGE))
      {
        RangeValidator validator = RangeValidator.load(getValidator(resource), this);
        if (validator != null)
          return new float[] { validator.getMin().floatValue(), validator.getMax().floatValue() };
      }
    } 
    catch (MultipleValuesException e) 
    {
      Log.warning(this, 23, "Could not get valid range for " + resource, e);
    } 
    // Without a range validator, or with one whose model gives no range, the bounds are the int
    // limits stored as floats. Integer.MAX_VALUE becomes 2147483648.0f, because float cannot hold
    // 2147483647 exactly.
    return new float[] { Integer.MIN_VALUE, Integer.MAX_VALUE };
  }

  
  /**
   * Three paths. A plain resource combines its valid-values validator's list with the parts of its
   * part owners. A view with a valid-values validator view uses that view's explicit parts or its
   * model's sorted values. Any other view uses the list of its model's resource.
   */
  public List<NmxField> getValidValuesForResource(NmxField resourceUri) 
    throws SchemaException
  {
    // the resourceUri is NOT a view 
    if (!isView(resourceUri)) 
    {
      NmxField validValuesUri = getValidValuesUri(resourceUri);
      // getValidValues returns a fresh list or null, so appending part-owner values here changes
      // no stored data. A null list is replaced by the part-owner values when there are any.
      List<NmxField> result = getValidValues(validValuesUri);
      
      List<NmxField> validValuesFromPartOwners = getValidValuesFromPartOwners(validValuesUri);
      if (validValuesFromPartOwners.size() > 0)
      {
        if (result == null)
          result = validValuesFromPartOwners;
        else
          result.addAll(validValuesFromPartOwners);         
      }
      return result;
    }
    
    List<NmxField> validValues = null;
    
    // the resourceUri is a view.  it may override/different from the model's list
    NmxField validatorView = getValidatorView(resourceUri);
    if (validatorView != null && ConfigSchema.TYPE_VIEW_VALIDVALUES.equals(getType(validatorView)))
    {
      // Explicit parts on the validator view define the order themselves, so they are returned as
      // is and no sort order is needed.
      if (hasParts(validatorView)) 
      {
        return getOrderedParts(validatorView);
      }
      NmxField validatorModel = getModelForView(validatorView);
      if (validatorModel != null) 
      {
        validValues = getValidValues(validatorModel);
        
        validValues.addAll(getValidValuesFromPartOwners(validatorModel));
      }
      List<NmxField> result = null;
      // Only a non-empty list needs a sort order. Missing sort order throws SchemaException; a
      // sort order equal to none of the four constants leaves result null.
      if (validValues != null && validValues.size() >= 1) 
      {
        NmxField sortOrder = getSortOrder(validatorView);
        if (sortOrder == null)
        {
          throw new SchemaException ("No Sort Order or explicit ordering for " + validatorView);
        }
        else if (sortOrder.equals(ConfigSchema.SORTORDER_ASCII_FORWARD))
          result = sortAsciiForward(validValues);
        else if (sortOrder.equals(ConfigSchema.SORTORDER_ASCII_REVERSE))
          result = sortAsciiReverse(validValues);
        else if (sortOrder.equals(ConfigSchema.SORTORDER_NUMERIC_FORWARD))
          result = sortNumericForward(validValues);
        else if (sortOrder.equals(ConfigSchema.SORTORDER_NUMERIC_REVERSE))
          result = sortNumericReverse(validValues);
        return result;
      }
      // Returns an immutable empty list when the validator view has no model or the model has no
      // values.
      return Collections.emptyList();
    }
    
    // the resourceUri is a view but does NOT have a view for a validator
    else
    {
      NmxField model = getModelForView(resourceUri);
      NmxField validValuesUri = getValidValuesUri(model);
      validValues = getValidValues(validValuesUri);
      // Null, as for a resource, when the model has no valid-values validator.
      if (validValues != null)
        validValues.addAll(getValidValuesFromPartOwners(validValuesUri));
      
      return validValues;            
    }
  }
  

  /**
   * Copies into a new ArrayList so callers such as getValidValuesForResource can append to it. A
   * null validator gives null rather than an empty list.
   */
  public List<NmxField> getValidValues(NmxField validator)
  {
    if (validator == null) return null;

    List<NmxField> answer = new ArrayList<NmxField>(getObjectsWithSubjectPredicate(validator,
                    ConfigSchema.TERMS_VALIDVALUE));
      
    if (answer.size() == 0) 
    {
        answer = new ArrayList<NmxField>(getObjectsWithSubjectPredicate(validator,
                        ConfigSchema.TERMS_VALIDVALUE));
    }
    
    return answer;
  }
  
  
  /**
   * Never null. It joins the parts of each part owner in iteration order and is empty when no part
   * owner is stated.
   */
  public List<NmxField> getValidValuesFromPartOwners(NmxField validator)
  {
    List<NmxField> answer = new ArrayList<NmxField>();
    Collection<NmxField> valuePartOwners = super.getObjectsWithSubjectPredicate(validator,
        ConfigSchema.TERMS_VALIDVALUEPARTOWNER);
    if (valuePartOwners != null && valuePartOwners.size() > 0) 
    {
      for (java.util.Iterator<NmxField> iterMorePartOwners 
          = valuePartOwners.iterator(); iterMorePartOwners.hasNext();) 
      {
        NmxField valuePartOwner = iterMorePartOwners.next();
        answer.addAll(getParts(valuePartOwner));
      }
    }
    
    return answer;
  }


  /**
   * Sorts a copy by String.compareTo on each value's text, which compares UTF-16 code units, so
   * "B" sorts before "a". The input list is not changed.
   */
  private List<NmxField> sortAsciiForward(List<NmxField> validValues)
  {
    List<NmxField> result = new ArrayList<NmxField>(validValues);
    Collections.sort(result, new Comparator<NmxField>(){
      @Override
      public int compare(NmxField o1, NmxField o2)
      {
        return o1.toString().compareTo(o2.toString());
      }    
    });
    return result;
  }


  private List<NmxField> sortAsciiReverse(List<NmxField> validValues)
  {
    List<NmxField> result = new ArrayList<NmxField>(validValues);
    Collections.sort(result, new Comparator<NmxField>(){
      @Override
      public int compare(NmxField o1, NmxField o2)
      {
        return o2.toString().compareTo(o1.toString());
      }    
    });
    return result;
  }
  

  /**
   * Numbers are sorted by their own compareTo and come first; non-numbers follow in text order.
   * Example: [3, "x", 1, "a"] becomes [1, 3, "a", "x"].
   */
  private List<NmxField> sortNumericForward(List<NmxField> validValues)
  {
    List<NmxField> result = new ArrayList<NmxField>(validValues);
    List<NmxField> removed = removeNonNumbers(result);
    Collections.sort(result, new Comparator<NmxField>(){
      @Override
      public int compare(NmxField o1, NmxField o2)
      {
        return o1.compareTo(o2);
      }    
    });
    if (removed.size() > 0) 
    {
      result.addAll(sortAsciiForward(removed));
    }
    return result;
  }


  /**
   * The mirror image of the forward sort: non-numbers come first in reverse text order, then
   * numbers in descending order. Example: [3, "x", 1, "a"] becomes ["x", "a", 3, 1].
   */
  private List<NmxField> sortNumericReverse(List<NmxField> validValues)
  {
    List<NmxField> result = new ArrayList<NmxField>(validValues);
    List<NmxField> removed = removeNonNumbers(result);
    Collections.sort(result, new Comparator<NmxField>(){
      @Override
      public int compare(NmxField o1, NmxField o2)
      {
        return o2.compareTo(o1);
      }    
    });
    if (removed.size() > 0) 
    {
      List<NmxField> newResult = new ArrayList<NmxField>(result.size() + removed.size());
      newResult.addAll(sortAsciiReverse(removed));
      newResult.addAll(result);
      result = newResult;
    }
    return result;
  }


  /**
   * Reads the entry limit on the valid-values validator, not on the resource itself. Returns -1
   * when no limit is stated, and parses the text with Integer.parseInt, which throws
   * NumberFormatException on non-integer text.
   */
  public int getMaxValidValuesForResource(NmxField resourceUri)
  {
    NmxField validValuesListURI = getValidValuesUri(resourceUri);
    int answer = -1;
    
    NmxField max = getMaxEntries(validValuesListURI);
    if (max == null)
    {
      answer = -1;
    }
    else
    {
      answer = Integer.parseInt(max.getString());
    }   
    return answer;
  }


  /**
   * Maps the stated limit to an int: absent gives 0, NMX_INFINITE gives -1 for unbounded, and
   * anything else is cast to NmxNumber.
   */
  public int getNumMaxEntries(NmxField resourceUri)
  {
    NmxField maxEntries = getMaxEntries(resourceUri);
    if (maxEntries == null)
    {
      return 0;
    }
    else if (ConfigSchema.NMX_INFINITE.equals(maxEntries))
    {
      return -1;
    }
    return ((NmxNumber)maxEntries).intValue();
  }
    
  
  
  /**
   * Changes the list it is given: non-numbers are removed through the iterator, which avoids
   * ConcurrentModificationException, and returned in their original order. Only numbers stay in
   * the caller's list.
   */
  private List<NmxField> removeNonNumbers(List<NmxField> values)
  {
    List<NmxField> result = new ArrayList<NmxField>(values.size());
    for (Iterator<NmxField> itr = values.iterator(); itr.hasNext(); )
    {
      NmxField next = itr.next();
      if (!next.isNumber())
      {
        result.add(next);
        itr.remove();
      }
    }
    return result;
  }

  
  /**
   * Only a stated limit of zero, or no limit at all, forbids removal; an unbounded limit (-1)
   * allows it.
   */
  public boolean canRemoveEntry(NmxField viewCompositeUri)
  {
    int maxEntries = getNumMaxEntries(viewCompositeUri);
    return maxEntries != 0;
  }
  
  
  public NmxField getMaxEntries(NmxField resourceUri)
  {
    return getSingleObjectEvenIfMultiple(resourceUri,
                    ConfigSchema.TERMS_MAXENTRIES);
  }


  public NmxField getMinEntries(NmxField resourceUri)
  {
    return getSingleObjectEvenIfMultiple(resourceUri, ConfigSchema.TERMS_MINENTRIES);
  }
  

  /**
   * An absent minimum counts as 0. There is no infinite marker here, so any stated value must be
   * an NmxNumber.
   */
  public int getNumMinEntries(NmxField resourceUri)
  {
    NmxField minEntries = getMinEntries(resourceUri);
    if (minEntries == null)
    {
      return 0;
    }
    return ((NmxNumber)minEntries).intValue();
  }
  
  
  /**
   * Returns the owner whose own parent has type TEMPLATEOWNER, not the template owner itself.
   * Example: part -> row -> template owner returns row. The direct parents are checked one level
   * up first, then each parent is searched recursively.
   */
  public NmxField getTemplatedEntryOwner(NmxField part)
  {
    
    Collection<NmxField> owners = getParents(part);

    
    for (NmxField owner : owners)
    {
      Collection<NmxField> parents = getParents(owner);
      for (NmxField parent : parents)
      {
        if (getType(parent).equals(PredefinedTokens.NMX_TYPE_TEMPLATEOWNER))
        {
          return owner;
        }
      }
    }
    for (NmxField parent : owners)
    {
      NmxField owner = getTemplatedEntryOwner(parent);
      if (owner != null)
      {
        return owner;
      }
    }
    return null;
  }
  
  
  /**
   * Prefers the one resource that names this one as its template. Failing that, it looks for the
   * nearest ancestor of either template-owner type, then recurses into each parent in turn.
   * Several owners of one type are logged and the recursive search still runs.
   */
  public NmxField getTemplateOwner(NmxField resource)
  {   
    NmxField templateOwner = getTemplateOwnerForTemplate(resource);
    if (templateOwner == null)
    {
        try
        {
          NmxField parent = getParentOfType(resource, PredefinedTokens.NMX_TYPE_TEMPLATEOWNER, -1);
          if (parent != null)
          {
            return parent;
          }
          parent = getParentOfType(resource, PredefinedTokens.NMX_TYPE_VIEW_COMPOSITE_TEMPLATE_OWNER, -1);
          if (parent != null)
          {
            return parent;
          }          
        }
        catch (MultipleValuesException ex)
        {
            Log.warning(this, 52, "Found multiple template owners", ex);
        }


        Collection<NmxField> parents = getParents(resource);
        for (NmxField parent : parents)
        {
          templateOwner = getTemplateOwner(parent); 
          if (templateOwner != null)
          {
            return templateOwner;    
          }
        }
        
    }
    else
    {
      return templateOwner;    
    }
    return null;    
  }
    
  
  /**
   * Gives a result only when exactly one subject names the template. No subject, or two or more,
   * gives null.
   */
  private NmxField getTemplateOwnerForTemplate(NmxField template)
  {      
      Collection<NmxField> templateOwners = getSubjectsWithPredicateObject(
              PredefinedTokens.NMX_TERMS_TEMPLATE, template);
      
      if (templateOwners != null && !templateOwners.isEmpty())
      {
        NmxField templateOwner = null;
        for (Iterator<NmxField> iter = templateOwners.iterator(); iter.hasNext();)
        {
          NmxField next = iter.next();
          if (templateOwner == null)
          {
            templateOwner = next;
          }
          else
          {
            //there's no single template owner for template
            return null;
          }
        } 
        return templateOwner;
      }
    return null;    
  }
  

  public NmxField getParent(NmxField resource)
  {
    return getParent(resource, false);
  }
  
  
  public NmxField getViewParent(NmxField view)
  {
      return getParent(view, true);
  }
  
  
  /**
   * Returns a parent only when exactly one qualifies; none or several give null. Unless views are
   * allowed, view composites and view items are skipped, so a resource with one model parent and
   * one view parent yields the model parent.
   */
  private NmxField getParent(NmxField resource, boolean allowView)
  {
    Collection<NmxField> parents = getParents(resource);
    if (parents != null && !parents.isEmpty())
    {
      NmxField parent = null;
      for (Iterator<NmxField> iter = parents.iterator(); iter.hasNext();)
      {
        NmxField next = iter.next();
        if (!allowView && (isViewComposite(next) || isViewItem(next)))
        { 
            continue;          
        }
        if (parent == null)
        {
            parent = next;          
        }
        else
        {
          return null;
        }
      } 
      return parent;
    }
    return null;
  }
  
  public boolean hasTemplate(NmxField resource)
  {
      NmxField template = getTemplate(resource);
      return template != null;
  }
  
  public NmxField getTemplate(NmxField resource)
  {
      return getSingleObjectEvenIfMultiple(resource, ConfigSchema.TERMS_TEMPLATE);
  }

  
  /**
   * Matches the row type exactly, without subclasses.
   */
  public List<NmxField> getViewRows(NmxField tableGroup)
  {
    return getOrderedPartsOfType(tableGroup, ConfigSchema.TYPE_VIEW_COMPOSITE_ROW, false);
  }
  
  
  /**
   * Keeps the order from getOrderedParts. Subclass matching is used only when includeSubclasses is
   * set.
   */
  private List<NmxField> getOrderedPartsOfType(NmxField resource, NmxField type, 
                                         boolean includeSubclasses)
  {
    List<NmxField> parts = getOrderedParts(resource);
    List<NmxField> result = new ArrayList<NmxField>(parts.size());
    for (NmxField part: parts)
    {
      NmxField partType = getType(part);
      if (partType.equals(type) || (includeSubclasses == true && isSubClassOf(partType, type)))
      {
        result.add(part);
      }
    }
    return result;
  }

  
  /**
   * @param resourceUri
   * @return If there is a list validator and the list is configurable
   */
  public boolean canChangeValidValues(NmxField resourceUri)
  {
    NmxField listUri = getValidValuesUri(resourceUri);
    return listUri != null && isModifiable(listUri);
  }


  /**
   * With several parts, one is picked as getSingleObjectEvenIfMultiple does.
   */
  public NmxField getChoiceResource(NmxField choiceGroupUri)
  {
    return getSingleObjectEvenIfMultiple(choiceGroupUri, NmxSchema.DC_HASPART);
  }


  /**
   * Uses a subclass test, so any subtype of TYPE_VIEW counts as a view. isViewTable and isViewItem
   * below match the exact type only.
   */
  public boolean isView(NmxField resourceUri)
  {
    return super.isResourceSubClassOf(resourceUri, ConfigSchema.TYPE_VIEW);
  }


  public boolean isViewComposite(NmxField resourceUri)
  {
    return isResourceSubClassOf(resourceUri, ConfigSchema.TYPE_VIEW_COMPOSITE);
  }
  
  
  public boolean isViewTemplateOwner(NmxField resourceUri)
  {
    return isResourceSubClassOf(resourceUri, ConfigSchema.TYPE_VIEW_COMPOSITE_TEMPLATE_OWNER);
  }


  public boolean isViewTable(NmxField resourceUri)
  {
      
      return isType(resourceUri, ConfigSchema.TYPE_VIEW_COMPOSITE_TABLE);
  }


  public boolean isViewItem(NmxField resourceUri)
  {
      return isType(resourceUri, ConfigSchema.TYPE_VIEW_ITEM);
  }


  public boolean isType(NmxField resourceUri, NmxField type)
  {
    return super.isType(resourceUri, type);
  }
  
  
  public List<NmxField> getViewComposites(NmxField viewUri)
  {
    return getOrderedPartsOfType(viewUri, ConfigSchema.TYPE_VIEW_COMPOSITE, true);
  }
  
  
  /**
   * Items directly under the view come first. The items of each nested composite template owner
   * follow, gathered recursively, so nested items come after direct ones.
   */
  public List<NmxField> getViewItems(NmxField viewUri)
  {
    List<NmxField> result = getOrderedPartsOfType(viewUri, ConfigSchema.TYPE_VIEW_ITEM, true);
    List<NmxField> compositeTemplates = 
      getOrderedPartsOfType(viewUri, ConfigSchema.TYPE_VIEW_COMPOSITE_TEMPLATE_OWNER, true);
    for (NmxField compositeTemplate : compositeTemplates)    
    {
      result.addAll(getViewItems(compositeTemplate));
    }
    
    return result;
  }
  
  
  public NmxField getParentView(NmxField resource)
  {
    try 
    {
      return super.getParentOfType(resource, ConfigSchema.TYPE_VIEW_COMPOSITE, -1);
    }
    catch (MultipleValuesException ex)
    {
      return null;
    }
  }


  /**
   * -1 means the order could not be found and has been logged. It is never a valid position.
   */
  public int getOrderForPart(NmxField parent, NmxField part)
  {
    try
    {
      return super.getOrderForPart(parent, part);
    }
    catch (SchemaException ex)
    {
      Log.warning(this, 30, "Cannot determine order of part " + part + " to " + parent, ex);
      return -1;
    }
  }


  /**
   * Schema problems are logged and give an empty set, so callers see no used orders.
   */
  public Set<Integer> getOrdersForParts(NmxField parentView, Collection<NmxField> partsInParentView)
  {
    try
    {
      return super.getOrdersForParts(parentView, partsInParentView);
    }
    catch (SchemaException ex)
    {
      Log.warning(this, 30, ex.getMessage());
      return Collections.emptySet();
    }
  }


  public int getNextAvailableOrder(NmxField resource)
  {
    try
    {
      return super.getNextAvailableOrder(resource);
    }
    catch (SchemaException ex)
    {
      Log.warning(this, 30, ex.getMessage());
      return -1;
    }
  }


  /**
   * On duplicates the error is logged under code 199 and the first object in iteration order is
   * returned, so the choice among several values is not defined.
   */
  protected NmxField getDataObject(NmxField subject, NmxField predicate)
  {
    try {
      return super.getObjectWithSubjectPredicate(subject, predicate);
    } catch (MultipleValuesException ex) {
      Log.error(this, 199, "Expected only one object for " + subject + ' ' + predicate, ex);
      return super.getObjectsWithSubjectPredicate(subject, predicate).iterator().next();
    }
  }


  /**
   * Only a validator whose type is exactly TYPE_VALIDATOR_VALIDVALUES counts. Because getValidator
   * tries one model step, a view inherits its model's list.
   */
  protected NmxField getValidValuesUri( NmxField resourceUri)
  {
    try 
    {
      NmxField validatorUri = getValidator(resourceUri);
      if (validatorUri == null || !ConfigSchema.TYPE_VALIDATOR_VALIDVALUES.equals(getType(validatorUri))) 
      {
        return null;
      }
      else
      {
        return validatorUri;
      }
    } 
    catch (MultipleValuesException e) 
    {
      Log.warning(this, 21, "Multiple valid value lists for " + resourceUri);
      return null;
    } 
  }
  
  
  public NmxField getModelForView(NmxField view)
  { 
      return super.getModel(view);
  }


  /**
   * The reverse of getModelForView: returns every subject that names this model through
   * TERMS_MODEL.
   */
  public Collection<NmxField> getViewsForModel( NmxField model)
  {
    return super.getSubjectsWithPredicateObject(NmxSchema.TERMS_MODEL, model);
  }
  
  
  public boolean canAddEntries(NmxField viewCompositeUri)
  {
    int maxEntries = getNumMaxEntries(viewCompositeUri);
    // Example: a limit of 3 with 2 parts allows adding, and 3 parts does not. A limit of -1 always
    // allows adding, and 0 never does.
    return maxEntries != 0 && (maxEntries < 0 ||  maxEntries > getParts(viewCompositeUri).size());
  }
  
  
  /**
   * Keeps the text after the last slash, after removing one trailing slash: "config/speed/"
   * becomes "speed". Text without a slash is returned whole, and null gives an empty string.
   */
  String convertUriToLabel(String uri)
  {
    if (uri != null)
    {
      if (uri.endsWith("/")) 
      {
        uri = uri.substring(0, uri.length() - 1);
      }
      int slashIndex = uri.lastIndexOf("/");
      if (slashIndex != -1)
      {
        uri = uri.substring(slashIndex + 1, uri.length());
      }      
      return uri;
    }
    return "";    
  }
    
  /**
   * If true, editor must display this as literal rather than 
   * making list of available values.
   * @param subject
   * @return 
   */
  public boolean isValueAlwaysLiteral(NmxField subject)
  { 
      // An absent flag means false. A stated flag is cast to NmxBoolean.
      NmxField object = getSingleObject(subject, 
              ConfigSchema.TERMS_VALUE_ALWAYS_LITERAL);
      if(object != null){
          return ((NmxBoolean)object).is();
      }

      return false;
  }

  
}
