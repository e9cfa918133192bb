package ca.syberia.cfg;

import ca.syberia.cfg.generate.java.CachingJavaConfigurationGenerator;
import ca.syberia.cfg.generate.java.ConfigResource;
import ca.syberia.cfg.generate.java.ResourceOwner;
import ca.syberia.cfg.generate.java.ResourceOwnerLocal;
import ca.syberia.cfg.saver.ConfigSaver;
import ca.syberia.cfg.saver.DefaultConfigSaver;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.MyInstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxSchema;
import ca.syberia.field.NmxString;
import ca.syberia.rdf.schema.Label;

import java.io.File;

/**
 * A further instrument in the running program: its service is created as the start creates the
 * program's own one and added to the running global service. Also the program's own instrument
 * started again on another saver.
 */
final class TestInstrument
{
  private TestInstrument() {}

  static InstrumentConfigService start(ResourceOwnerFactory factory, ViewGuru guru) throws Exception
  {
    return start(new CachingJavaConfigurationGenerator(factory), guru);
  }

  static InstrumentConfigService start(CachingJavaConfigurationGenerator generator, ViewGuru guru) throws Exception
  {
    InstrumentId id = guru.getInstrumentId();
    File directory = new File(RunningProgram.directory().getParentFile(), id.toString().replace(':', '_'));
    InstrumentConfigServiceImpl<ResourceOwnerFactory> service = new InstrumentConfigServiceImpl<ResourceOwnerFactory>(id,
      generator, new DefaultConfigSaver(directory, "config"), guru);
    ConfigServiceFinder.getGlobal().addConfigService(service);
    service.init();
    return service;
  }

  /**
   * A new service of the program's own instrument, made and started as the start makes it, on this
   * saver; it stands in for the program's service until that is added to the global service again.
   */
  static InstrumentConfigServiceImpl<DefaultResourceOwnerFactory> startProgramsService(ConfigSaver saver)
  {
    InstrumentId id = MyInstrumentId.get();
    InstrumentConfigServiceImpl<DefaultResourceOwnerFactory> service = new InstrumentConfigServiceImpl<DefaultResourceOwnerFactory>(id,
      new CachingJavaConfigurationGenerator(new DefaultResourceOwnerFactory()), saver, new NullViewGuru(id));
    service.init();
    return service;
  }

  /** Takes the instrument out of the running program again. */
  static void stop(InstrumentConfigService service)
  {
    ConfigServiceFinder.getGlobal().removeConfigService(service);
  }

  static NmxField type(String name)
  {
    return NmxFieldFactory.loadResource("http://nmx.ca/schema/types/" + name);
  }

  static ConfigResource resource(InstrumentId id, String relativeUri, NmxField type, String label, NmxField value)
  {
    return new ConfigResource(NmxFieldFactory.loadResource(id + "/" + relativeUri), type, NmxString.get(label), null, null, null,
      value, true);
  }

  /** The root owner: group "config" holding the parts the subclass builds with this factory. */
  abstract static class RootFactory implements ResourceOwnerFactory
  {
    final InstrumentId m_id;

    RootFactory(InstrumentId id)
    {
      m_id = id;
    }

    abstract ResourceOwner[] parts();

    public ResourceOwner createRootOwner()
    {
      return new Group(m_id, "config", "Configuration")
      {
        protected void addResources(ResourceOwnerFactory f)
        {
          for (ResourceOwner part : parts())
            addResourceGroup(part);
        }
      }.init(this);
    }

    public NmxField getRootName()
    {
      return NmxFieldFactory.loadResource("config");
    }
  }

  /** A group of the instrument, filled by addResources. */
  abstract static class Group extends ResourceOwnerLocal<ResourceOwnerFactory>
  {
    Group(InstrumentId id, String uri, String label)
    {
      this(id, uri, NmxSchema.TYPE_GROUP, label);
    }

    Group(InstrumentId id, String uri, NmxField type, String label)
    {
      super(id, NmxFieldFactory.loadResource(uri), type, -1, new Label(label));
    }

    /** Loads the group's resources, with a view of its own, and returns it. */
    Group init(ResourceOwnerFactory factory)
    {
      init(true, factory);
      return this;
    }
  }
}
