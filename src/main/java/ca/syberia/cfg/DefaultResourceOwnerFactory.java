/*
 * Builds the instrument's configuration tree in Java and returns its root owner. createRootOwner
 * makes a root Group that holds a network group, an acquisition group and a channel list, each
 * built by its own method. Every owner is an anonymous subclass that declares its resources in an
 * overridden addResources, followed by an init(true, factory) call on it. Resource URIs are
 * relative names from NmxFieldFactory.loadResource, nested by path, so "config/network/port" sits
 * under "config/network". Each resource gets its default value, and any validator, when it is
 * built.
 */
package ca.syberia.cfg;

import ca.syberia.cfg.generate.java.BooleanResource;
import ca.syberia.cfg.generate.java.ConfigResource;
import ca.syberia.cfg.generate.java.DateResource;
import ca.syberia.cfg.generate.java.IpAddressResource;
import ca.syberia.cfg.generate.java.PortNumberResource;
import ca.syberia.cfg.generate.java.ResourceOwner;
import ca.syberia.cfg.generate.java.ResourceOwnerLocal;
import ca.syberia.cfg.templates.JavaDefinedTemplateOwner;
import ca.syberia.cfg.templates.TemplateCreator;
import ca.syberia.cfg.validate.IntegerRangeValidator;
import ca.syberia.cfg.validate.ValidValuesList;
import ca.syberia.field.NmxBoolean;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.NmxSchema;
import ca.syberia.field.NmxString;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.rdf.schema.Label;

/**
 * The instrument's configuration, declared in Java: a root owner with a network group, an
 * acquisition group and a list of channels, whose entries are copied from a channel template.
 */
public class DefaultResourceOwnerFactory implements ResourceOwnerFactory
{
  public static final NmxField ROOT_NAME = NmxFieldFactory.loadResource("config");
  /**
   * Types with no PredefinedTokens constant. These are absolute URIs, unlike the relative
   * ROOT_NAME.
   */
  public static final NmxField TYPE_PORTNUMBER = NmxFieldFactory.loadResource("http://nmx.ca/schema/types/PortNumber");
  public static final NmxField TYPE_GAIN = NmxFieldFactory.loadResource("http://nmx.ca/schema/types/Gain");
  public static final NmxField TYPE_CHANNEL = NmxFieldFactory.loadResource("http://nmx.ca/schema/types/Channel");
  public static final NmxField TYPE_FIRMWARE = NmxFieldFactory.loadResource("http://nmx.ca/schema/types/Firmware");

  /**
   * A new tree is built on each call; nothing is cached between calls.
   */
  public ResourceOwner createRootOwner()
  {
    Group root = new Group(ROOT_NAME, "Configuration")
    {
      protected void addResources(DefaultResourceOwnerFactory factory)
      {
        // Groups are added in the order network, acquisition, channels. The first two arrive
        // already initialised by their create methods, so the channel list is initialised here
        // before it is added.
        addResourceGroup(createNetwork(factory));
        addResourceGroup(createAcquisition(factory));
        Channels channels = new Channels();
        channels.init(true, factory);
        addResourceGroup(channels);
      }
    };
    // The root is initialised with this factory, and it is returned only after init.
    root.init(true, this);
    return root;
  }

  /**
   * The same name the root group is built with, so the two stay in step.
   */
  public NmxField getRootName()
  {
    return ROOT_NAME;
  }

  private ResourceOwnerLocal<DefaultResourceOwnerFactory> createNetwork(DefaultResourceOwnerFactory factory)
  {
    // The addResources parameter f is not used; the subgroup is initialised with the factory
    // passed to createNetwork.
    Group network = new Group(NmxFieldFactory.loadResource("config/network"), "Network")
    {
      protected void addResources(DefaultResourceOwnerFactory f)
      {
        // DHCP is off by default, so the fixed address and port below apply.
        addConfigurableResource(new BooleanResource(NmxFieldFactory.loadResource("config/network/dhcp"),
          PredefinedTokens.NMX_TYPE_ENABLE, new Label("Use DHCP"), NmxBoolean.FALSE));
        IpAddressResource address = new IpAddressResource(NmxFieldFactory.loadResource("config/network/address"),
          PredefinedTokens.NMX_TYPE_IPADDRESS);
        address.setLabel("Address");
        address.setDefaultValue(NmxString.get("192.168.1.10"));
        addConfigurableResource(address);
        // No validator is attached here; the type TYPE_PORTNUMBER and the default 5000 are all
        // that is set.
        PortNumberResource port = new PortNumberResource(NmxFieldFactory.loadResource("config/network/port"), TYPE_PORTNUMBER);
        port.setLabel("Port");
        port.setDefaultValue(NmxNumber.get(5000));
        addConfigurableResource(port);
      }
    };
    network.init(true, factory);
    return network;
  }

  private ResourceOwnerLocal<DefaultResourceOwnerFactory> createAcquisition(DefaultResourceOwnerFactory factory)
  {
    Group acquisition = new Group(NmxFieldFactory.loadResource("config/acquisition"), "Acquisition")
    {
      protected void addResources(DefaultResourceOwnerFactory f)
      {
        // Only these four texts are accepted, and the default "info" below is one of them.
        ValidValuesList verbosities = new ValidValuesList(NmxFieldFactory.loadResource("config/acquisition/verbosity/validator"));
        for (String value : new String[] { "error", "warning", "info", "debug" })
          verbosities.addValue(NmxString.get(value));
        addConfigurableResource(new ConfigResource(NmxFieldFactory.loadResource("config/acquisition/verbosity"),
          PredefinedTokens.NMX_TYPE_LOGVERBOSITY, NmxString.get("Log verbosity"), NmxString.get("How much the instrument logs"),
          null, verbosities, NmxString.get("info"), true));
        // The gain must fall in the range 1 to 100, and its default of 10 lies inside it.
        addConfigurableResource(new ConfigResource(NmxFieldFactory.loadResource("config/acquisition/gain"),
          TYPE_GAIN, NmxString.get("Gain"), null, null,
          new IntegerRangeValidator(NmxFieldFactory.loadResource("config/acquisition/gain/validator"), 1, 100),
          NmxNumber.get(10), true));
        // Unlike the other resources, the start time is built with the owner's instrument id as
        // its first argument.
        DateResource start = new DateResource(getInstrumentId(), NmxFieldFactory.loadResource("config/acquisition/start"));
        start.setLabel("Start time");
        start.setDefaultValue(NmxString.get("2026-01-01 00:00:00"));
        addConfigurableResource(start);
        ConfigResource firmware = new ConfigResource(NmxFieldFactory.loadResource("config/acquisition/firmware"),
          TYPE_FIRMWARE, NmxString.get("Firmware version"), null, null, null, NmxString.get("1.0"), true);
        // The firmware entry is marked as not modifiable after construction, so it keeps its
        // default text.
        firmware.setModifiable(false);
        addConfigurableResource(firmware);
      }
    };
    acquisition.init(true, factory);
    return acquisition;
  }

  /**
   * A plain group of resources.
   */
  private abstract static class Group extends ResourceOwnerLocal<DefaultResourceOwnerFactory>
  {
    /**
     * Group is abstract, and each use in this class is an anonymous subclass that supplies
     * addResources.
     */
    Group(NmxField uri, String label)
    {
      // Every group has the type TYPE_GROUP, and its plain label text is wrapped in a Label.
      super(uri, NmxSchema.TYPE_GROUP, -1, new Label(label));
    }
  }

  /**
   * The list of channels; each entry is a copy of the channel template.
   */
  private static class Channels extends JavaDefinedTemplateOwner<DefaultResourceOwnerFactory>
  {
    Channels()
    {
      // The list's URI is "config/channels", and its entries have the type TYPE_CHANNEL.
      super(NmxFieldFactory.loadResource("config/channels"), new Label("Channels"), TYPE_CHANNEL, -1);
    }

    /**
     * Each call builds a new template and initialises it with the given factory. Its URI is
     * "config/channel", singular, which differs from the list's own URI.
     */
    protected ResourceOwnerLocal<DefaultResourceOwnerFactory> createTemplateCreator(DefaultResourceOwnerFactory factory)
    {
      TemplateCreator<DefaultResourceOwnerFactory> channel = new TemplateCreator<DefaultResourceOwnerFactory>(
        NmxFieldFactory.loadResource("config/channel"), TYPE_CHANNEL, -1, new Label("Channel"))
      {
        protected void addResources(DefaultResourceOwnerFactory f)
        {
          // Each channel has a name, with the default "Default Channel", and an enabled flag that
          // defaults to true.
          addConfigurableResource(new ConfigResource(NmxFieldFactory.loadResource("config/channel/name"),
            PredefinedTokens.NMX_TYPE_NAME, NmxString.get("Name"), null, null, null, NmxString.get("Default Channel"), true));
          addConfigurableResource(new BooleanResource(NmxFieldFactory.loadResource("config/channel/enabled"),
            PredefinedTokens.NMX_TYPE_ENABLE, new Label("Enabled"), NmxBoolean.TRUE));
        }
      };
      channel.init(true, factory);
      return channel;
    }
  }
}
