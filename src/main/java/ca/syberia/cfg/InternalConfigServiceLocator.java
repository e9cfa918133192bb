package ca.syberia.cfg;

public class InternalConfigServiceLocator {

}
