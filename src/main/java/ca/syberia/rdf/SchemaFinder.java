package ca.syberia.rdf;

import ca.syberia.field.NmxField;
import ca.syberia.field.RdfSchema;
import ca.syberia.util.GlobalServiceLocator;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Access to the configuration schema of the installed {@link SchemaLocator}: the class hierarchy
 * (rdfs:subClassOf) behind the models' subclass queries. The schema is asked of a locator once and
 * kept while that locator stays installed.
 */
public final class SchemaFinder
{
  private static volatile SchemaFinder s_current;
  private static final ThreadLocal<Boolean> s_loading = new ThreadLocal<Boolean>();

  private final Object m_locator;
  private final NmxRdfModelReadOnly m_schema;


  private SchemaFinder(Object locator, NmxRdfModelReadOnly schema)
  {
    m_locator = locator;
    m_schema = schema;
  }


  /**
   * @return the finder over the installed locator's schema, or null when the installed service
   *   locator is not a SchemaLocator
   */
  public static SchemaFinder get()
  {
    Object locator = GlobalServiceLocator.getServiceLocator();
    if (!(locator instanceof SchemaLocator))
      return null;
    SchemaFinder current = s_current;
    if (current != null && current.m_locator == locator)
      return current;
    if (s_loading.get() != null)
      return null; // the locator is building its schema and asks about classes meanwhile
    NmxRdfModelReadOnly schema;
    s_loading.set(Boolean.TRUE);
    try
    {
      schema = ((SchemaLocator) locator).getSchema();
    }
    finally
    {
      s_loading.remove();
    }
    if (schema == null)
      return new SchemaFinder(locator, TriplesBundle.EMPTY_BUNDLE);
    current = new SchemaFinder(locator, schema);
    s_current = current;
    return current;
  }


  /**
   * @return the schema model (empty when the locator has none)
   */
  public NmxRdfModelReadOnly getRdf()
  {
    return m_schema;
  }


  /**
   * @return the direct and indirect subclasses of the type in the schema, without the type
   */
  public Collection<NmxField> getSubClassesOf(NmxField type)
  {
    return new ArrayList<NmxField>(closure(m_schema, null, type, false));
  }


  /**
   * @return true when type is a direct or indirect subclass of parentType, by the rdfs:subClassOf
   *   triples of the model and of the installed schema; a type is not its own subclass
   */
  static boolean isSubClassOf(RdfModelReadOnly model, NmxField type, NmxField parentType)
  {
    if (type == null || parentType == null)
      return false;
    return closure(model, schemaOf(model), type, true).contains(parentType);
  }


  /**
   * @return the direct and indirect subclasses of the type, by the model and the installed schema
   */
  static Set<NmxField> getSubClassesOf(RdfModelReadOnly model, NmxField type)
  {
    if (type == null)
      return new HashSet<NmxField>();
    return closure(model, schemaOf(model), type, false);
  }


  private static RdfModelReadOnly schemaOf(RdfModelReadOnly model)
  {
    SchemaFinder finder = get();
    if (finder == null || finder.m_schema == model)
      return null;
    return finder.m_schema;
  }


  /**
   * @param up true for the superclasses, false for the subclasses
   * @return the classes reachable from the type through rdfs:subClassOf in either model, without
   *   the type unless the hierarchy has a cycle through it
   */
  private static Set<NmxField> closure(RdfModelReadOnly first, RdfModelReadOnly second, NmxField type,
                                       boolean up)
  {
    Set<NmxField> result = new LinkedHashSet<NmxField>();
    Deque<NmxField> todo = new ArrayDeque<NmxField>();
    todo.add(type);
    while (!todo.isEmpty())
    {
      NmxField current = todo.removeFirst();
      for (RdfModelReadOnly model : new RdfModelReadOnly[] { first, second })
      {
        if (model == null)
          continue;
        Collection<NmxField> next = up
          ? model.getObjectsWithSubjectPredicate(current, RdfSchema.RDFS_SUBCLASSOF)
          : model.getSubjectsWithPredicateObject(RdfSchema.RDFS_SUBCLASSOF, current);
        for (NmxField field : next)
        {
          if (result.add(field))
            todo.addLast(field);
        }
      }
    }
    return result;
  }
}
