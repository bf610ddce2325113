package kd.bos.dataentity.metadata;

/** Stand-in for the platform's IDataEntityProperty: a property's name and its database alias. */
public interface IDataEntityProperty {

    String getName();

    String getAlias();
}
