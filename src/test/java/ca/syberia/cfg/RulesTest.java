/*
 * Checks consistency rules on the global service. A rule that fails makes propose throw with the
 * rule's responses, and over HTTP the refusal is status 400 carrying the rule's label and message.
 * Before each test the start's rule set is saved and an empty ConfigRulesImpl put in its place;
 * after, the saved set is restored. The test's own rules therefore run alone on the shared
 * service. GAIN and PORT are resources of the start's instrument, and ObserversTest also uses
 * GAIN.
 */
package ca.syberia.cfg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ca.syberia.cfg.rules.AbstractConfigRule;
import ca.syberia.cfg.rules.ConfigRule;
import ca.syberia.cfg.rules.ConfigRules;
import ca.syberia.cfg.rules.ConfigRulesImpl;
import ca.syberia.field.MyInstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxNumber;
import ca.syberia.rdf.RdfModelReadOnly;
import ca.syberia.web.RdfHttpClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Consistency rules added to the global service check every proposal; each test runs on a fresh
 * rule set and gives the start's set back afterwards.
 */
public class RulesTest
{
  static final NmxField GAIN = NmxFieldFactory.loadResource(StartTest.ID + "/config/acquisition/gain");
  static final NmxField PORT = NmxFieldFactory.loadResource(StartTest.ID + "/config/network/port");

  private GlobalConfigServiceImpl m_global;
  /**
   * This holds the rule set the running program had, to be put back after the test.
   */
  private ConfigRules m_startRules;

  @Before
  public void freshRules() throws Exception
  {
    RunningProgram.url();
    m_global = (GlobalConfigServiceImpl) ConfigServiceFinder.getGlobal();
    m_startRules = m_global.getRules();
    m_global.setRules(new ConfigRulesImpl());
  }

  @After
  public void startRules()
  {
    m_global.setRules(m_startRules);
  }

  /** An error on the gain; responses that differ only in message are equal. */
  static ConfigResponse error(String label)
  {
    // Each error carries the message Refused, so the toString comparisons in these tests are
    // compared by label.
    return new ConfigResponse(ConfigResponse.MessageType.ERROR, ConfigResponse.ActivityType.PROPOSE, GAIN, label, "Refused");
  }

  @Test
  public void aFailingRuleRefusesTheProposalOverHttp() throws Exception
  {
    m_global.addRule(new AbstractConfigRule(MyInstrumentId.get())
    {
      protected boolean isConsistent()
      {
        // Any gain other than 44 is consistent, so this rule refuses only the HTTP proposal below.
        if (!NmxNumber.get(44).equals(getProposedValue(GAIN)))
          return true;
        addMessage(new ConfigResponse(ConfigResponse.MessageType.ERROR, ConfigResponse.ActivityType.PROPOSE, GAIN,
          getLabel(GAIN).toString(), "Not 44 with port " + getProposedOrCurrentValue(PORT)));
        return false;
      }
    });
    // This is a single Turtle statement setting the gain to 44, posted as the body of
    // config/propose.
    byte[] body = ("<" + GAIN + "> <http://www.w3.org/1999/02/22-rdf-syntax-ns#value> 44 .").getBytes();
    RunningProgram.Response refused = RunningProgram.post("config/propose", RdfHttpClient.TYPE_TURTLE, body, null);
    assertEquals(400, refused.code);
    assertTrue(refused.text(), refused.text().contains("Gain: Not 44 with port " + ConfigServiceFinder.getValue(PORT)));
  }

  @Test
  public void everyRuleRunsAndEachFailureIsReported() throws Exception
  {
    // Both rules always fail, and both errors must appear in order, so one failing rule does not
    // stop the next from running.
    for (final String label : new String[] { "First", "Second" })
      m_global.addRule(new ConfigRule()
      {
        public boolean isConsistent(RdfModelReadOnly changes, ConfigResponseList messages)
        {
          messages.add(error(label));
          return false;
        }
      });
    assertEquals("[" + error("First") + ", " + error("Second") + "]", refusal().toString());
  }

  @Test
  public void aRuleThrowingItsResponseOrFailingSilentlyStillGivesAnError() throws Exception
  {
    m_global.addRule(new ConfigRule()
    {
      public boolean isConsistent(RdfModelReadOnly changes, ConfigResponseList messages)
        throws ValidationException
      {
        // The response carried by the exception becomes the only response of the refusal.
        throw new ValidationException(error("Thrown"));
      }
    });
    assertEquals("[" + error("Thrown") + "]", refusal().toString());
    // The rules are emptied again so the throwing rule does not run alongside the silent one.
    m_global.setRules(new ConfigRulesImpl());
    m_global.addRule(new ConfigRule()
    {
      public boolean isConsistent(RdfModelReadOnly changes, ConfigResponseList messages)
      {
        return false;
      }
    });
    // A rule that returns false without adding a message still produces a response, labelled
    // Global Consistency Check.
    assertEquals("Global Consistency Check", refusal().get(0).getLabel());
  }

  /** The responses of a refused proposal of a new gain. */
  private static List<ConfigResponse> refusal() throws Exception
  {
    try
    {
      // Proposes 46 for the gain, which only the test's own rules can refuse. The responses are
      // copied out of the exception into a list for comparison.
      ConfigServiceFinder.get().propose(GAIN, NmxNumber.get(46));
    }
    catch (ProposeException e)
    {
      List<ConfigResponse> responses = new ArrayList<ConfigResponse>();
      for (ConfigResponse response : e.getConfigResponses())
        responses.add(response);
      return responses;
    }
    // This is reached only if propose returned; fail throws, so the null is never returned.
    fail("The proposal was accepted");
    return null;
  }
}
