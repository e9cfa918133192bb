/*
 * Collects configuration responses without duplicates, reports whether all of them succeeded,
 * renders them as one string and copies their response triples into an RDF model. Responses are
 * added through add() or addAll(), which both rely on ConfigResponse.equals() to skip repeats.
 * getString() sorts the list in place and then hands each response to a
 * ConfigResponseMessageBuilder, which writes the response text and the separator that goes between
 * responses. toString() uses a fresh combining builder that shortens a response whose message and
 * activity types match the one before it.
 */
package ca.syberia.cfg;

import ca.syberia.rdf.RdfModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ConfigResponseList implements Iterable<ConfigResponse>
{
  /**
   * Neither shared builder keeps state between calls, so one static instance of each serves every
   * caller; rendering three responses with the ampersand builder gives "a&b&c".
   */
  public static final ConfigResponseMessageBuilder MULTI_LINE_MESSAGE_BUILDER = new CharSeparatedMessageBuilder('\n');
  public static final ConfigResponseMessageBuilder AMPERSAND_MESSAGE_BUILDER = new CharSeparatedMessageBuilder('&');
  
  /**
   * Kept in insertion order until getString() sorts it in place; after that, get(i), iterator()
   * and equals() all see the sorted order.
   */
  private final List<ConfigResponse> m_list;

  
  // no param constructor, builds an empty list
  
  public ConfigResponseList()
  {
    m_list = new ArrayList<ConfigResponse>(2);
  }
  
  // builds a list holding the single given response
    
  public ConfigResponseList(ConfigResponse response)
  {
    this();
    m_list.add(response);
  }

  // add the single response to the list (only if it hasn't been added already)
    
  public void add(ConfigResponse response)
  {
    // contains() scans the list with equals(), so each add costs time linear in the list size.
    if(!m_list.contains(response))
    {
      m_list.add(response);
    }
  }
  
  // batch addition of multiple responses (only those not added previously are added)
  
  public void addAll(ConfigResponseList responses)
  {
    // Goes through add() so repeats are skipped; calling addAll(this) leaves the list unchanged,
    // because every element is already present and nothing is added while iterating.
    for(ConfigResponse response : responses.m_list)
    {
      add(response);
    }
  }
  
  public int size()
  {
    return m_list.size();
  }
  
  public boolean isEmpty()
  {
    return m_list.isEmpty();
  }
  
  /**
   * An empty list counts as success; otherwise a single failed response makes the whole list fail.
   */
  public boolean isSuccess()
  {
    if(!m_list.isEmpty())
    {
      for(ConfigResponse response : m_list)
      {
        if(!response.isSuccess()) return false;
      }
    }
    
    return true;
  }
  
  
  public String getString(ConfigResponseMessageBuilder builder)
  {
    // Returns early on an empty list, so the builder is never called.
    if(m_list.isEmpty()) return "";
    
    // The sort changes this list, not a copy, so any later call sees the responses in sorted
    // order.
    Collections.sort(m_list);
    
    StringBuilder buffer = new StringBuilder();
    Iterator<ConfigResponse> it = m_list.iterator();
    
    while(it.hasNext())
    {
      builder.getString(buffer, it.next());
      // The separator goes only between responses, never after the last one.
      if(it.hasNext())
      {
        builder.afterEachResponseExceptLast(buffer);
      }
    }
    
    return buffer.toString();
  }
  
  
  public String toString()
  {
    // A new builder is needed on each call, because the combining builder remembers the previous
    // response's types and would otherwise carry them into the next rendering.
    return getString(new CombiningMessageBuilder('\n'));
  }
  
  
  public ConfigResponse get(int i)
  {
    return m_list.get(i);
  }
  

  public Iterator<ConfigResponse> iterator()
  {
    return m_list.iterator();
  }
  
  
  /**
   * Comparison depends on order, so two lists holding the same responses added in different orders
   * are unequal until both have been sorted by getString().
   */
  public boolean equals(Object obj)
  {
    if(obj instanceof ConfigResponseList)
    {
      return m_list.equals(((ConfigResponseList)obj).m_list);
    }
    else
    {
      return false;
    }
  }
  
  
  public int hashCode()
  {
    return m_list.hashCode();
  }
  
  
  private static class CharSeparatedMessageBuilder implements ConfigResponseMessageBuilder
  {
    private final char m_separator;
    
    public CharSeparatedMessageBuilder(char separator)
    {
      m_separator = separator;
    }
    
    
    public void afterEachResponseExceptLast(StringBuilder buffer)
    {
      buffer.append(m_separator);
    }
    
    
    public void getString(StringBuilder buffer, ConfigResponse response)
    {
      buffer.append(response.toString());
    }
  }


  /**
   * For responses A, B and C where B has the same message and activity types as A, A and C are
   * written with toString(), but B is written as "label: message".
   */
  private static class CombiningMessageBuilder extends CharSeparatedMessageBuilder
  {
    private ConfigResponse.MessageType m_lastMessageType;
    private ConfigResponse.ActivityType m_lastActivityType;
    
    
    public CombiningMessageBuilder(char separator)
    {
      super(separator);
    }
    
    
    public void getString(StringBuilder buffer, ConfigResponse response)
    {
      if(matchesPrevious(response))
      {
        buffer.append(response.getLabel());
        buffer.append(": ");
        buffer.append(response.getMessage());
      }
      else
      {
        buffer.append(response.toString());
      }
      
      // The types are recorded after every response, so matchesPrevious() always compares against
      // the response written just before.
      m_lastMessageType = response.getMessageType();
      m_lastActivityType = response.getActivityType();
    }
    
    
    private boolean matchesPrevious(ConfigResponse response)
    {
      // m_lastMessageType is null only before the first response, so the first response is always
      // written in full.
      return m_lastMessageType != null && m_lastMessageType.equals(response.getMessageType()) && m_lastActivityType.equals(response.getActivityType());
    }
  }
  
  
  /**
   * getString() appends one response's text to the buffer, and afterEachResponseExceptLast()
   * appends whatever goes between two responses.
   */
  public interface ConfigResponseMessageBuilder
  {
    public void getString(StringBuilder buffer, ConfigResponse response);
    public void afterEachResponseExceptLast(StringBuilder buffer);
  }


  /**
   * Add the response triple of every response to the given rdf model.
   * @param rdf Add the responses into this rdf.
   */
  public void addAllTriples(RdfModel rdf)
  {
    // Uses the list's current order, which is the sorted order if getString() has already run.
    for(ConfigResponse response : this)
    {
      rdf.addTriple(response.getResponseTriple());
    }
  }
}
