/*
 * Tests setting a single value by name and validating values through the service that
 * ConfigServiceFinder.get() returns. The refusal and invalid helpers turn the expected exception
 * into a string, and fail the test if no exception comes. One test changes the gain, puts the old
 * value back, and then checks that two URIs with no earlier value are refused. The other swaps in
 * a custom validator and removes it again before the test ends.
 */
package ca.syberia.cfg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import ca.syberia.cfg.validate.Validator;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxNumber;

import org.junit.Test;

/**
 * Single values of the start's instrument service: set, refused, validated.
 */
public class ValuesTest
{
  /** The messages of the ProposeException setValueByName throws. */
  private static String refusal(NmxField name, NmxField value) throws Exception
  {
    try
    {
      ConfigServiceFinder.get().setValueByName(name, value);
    }
    catch (ProposeException e)
    {
      // Only the first response's message is compared; any further responses are ignored.
      return e.getConfigResponses().get(0).getMessage();
    }
    // fail always throws, so the return below only satisfies the compiler.
    fail("Not refused: " + name);
    return null;
  }

  @Test
  public void aValueIsSetOnlyWhereOneWasBefore() throws Exception
  {
    RunningProgram.url();
    InstrumentConfigService service = ConfigServiceFinder.get();
    NmxField before = service.getValue(RulesTest.GAIN);
    service.setValueByName(NmxFieldFactory.loadResource("config/acquisition/gain"), NmxNumber.get(27));
    assertEquals(NmxNumber.get(27), ConfigServiceFinder.getValue(RulesTest.GAIN));
    // Restores the value read before the change, so the shared service keeps its starting gain.
    service.setValue(RulesTest.GAIN, before);
    assertEquals(before, ConfigServiceFinder.getValue(RulesTest.GAIN));
    // The URI above the gain and an unknown URI both get the same refusal, because neither held a
    // value before.
    assertEquals("No previous value exists", refusal(NmxFieldFactory.loadResource("config/acquisition"), NmxNumber.get(1)));
    assertEquals("No previous value exists", refusal(NmxFieldFactory.loadResource("config/nothing"), NmxNumber.get(1)));
  }

  @Test
  public void validateUsesTheResourcesValidatorOrTheOneSet() throws Exception
  {
    RunningProgram.url();
    InstrumentConfigService service = ConfigServiceFinder.get();
    service.validate(RulesTest.GAIN, NmxNumber.get(100));
    assertEquals("Gain: Invalid value \"101\"", invalid(service, NmxNumber.get(101)));
    // This validator accepts only a value equal to 7, and while it is set it replaces the
    // resource's own check, so 100 is refused.
    service.setValidator(RulesTest.GAIN, new Validator()
    {
      public boolean isValid(NmxField value)
      {
        return NmxNumber.get(7).equals(value);
      }
    });
    try
    {
      service.validate(RulesTest.GAIN, NmxNumber.get(7));
      assertEquals("Gain: Invalid value \"100\"", invalid(service, NmxNumber.get(100)));
    }
    finally
    {
      // Passing null in finally brings back the resource's validator even if an assertion failed;
      // the last line shows 100 passes again.
      service.setValidator(RulesTest.GAIN, null);
    }
    service.validate(RulesTest.GAIN, NmxNumber.get(100));
  }

  private static String invalid(InstrumentConfigService service, NmxField value)
  {
    try
    {
      service.validate(RulesTest.GAIN, value);
    }
    catch (ValidationException e)
    {
      // Joins label and message, for example "Gain" and "Invalid value \"101\"".
      return e.getResourceLabel() + ": " + e.getMessage();
    }
    fail("Valid: " + value);
    return null;
  }
}
