/*
 * Base for report-generation connectors that publish their data model by reflection. fillTypes
 * turns RGNType-annotated fields into types, and fillMethodsOfType turns RGNMethod-annotated
 * methods, with optional RGNParams, into data-model methods of a given type. At report time a
 * ProxyObject wraps a domain object with its id, resolved type and a context value. Its invoke
 * goes to doInvoke, which finds a public connector method of the same name taking (object class,
 * Method, Object[]) and calls it reflectively. Type names pass through getTypeNamed, and label or
 * help texts through getNls with ".Label" or ".Help" appended.
 */
package com.lanvebex.sbrc.catrgn.connector;

import com.lanvebex.catrgn.connector.configuration.interfaces.TypeStructure;
import com.lanvebex.catrgn.connector.interfaces.IRGNConnector;
import com.lanvebex.catrgn.connector.interfaces.PublicProperty;
import com.lanvebex.catrgn.connector.interfaces.UniObject;
import com.lanvebex.catrgn.connector.plm.AbstractPLMConnector;
import com.lanvebex.catrgn.connector.plm.services.EnoviaObject;
import com.lanvebex.catrgn.connector.utils.DataModelFactory;
import com.lanvebex.catrgn.connector.utils.DataModelServices;
import com.lanvebex.catrgn.i18n.NlsString;
import com.lanvebex.catrgn.pervasive.server.RequestNfo;
import com.lanvebex.catrgn.report.datamodel.Method;
import com.lanvebex.catrgn.report.datamodel.Type;
import com.lanvebex.catrgn.report.datamodel.Util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * superclass of connectors allowing to expose types & method thanks to reflection
 *
 */
public abstract class SbrcAbstractPLMConnector extends AbstractPLMConnector {
    protected static final String NS_PREFIX = "ReportGeneration.";
    /**
     * Each key prefix is built by appending to NS_PREFIX, so this one is
     * "ReportGeneration.Category.".
     */
    protected static final String NS_PREFIX_CATEGORY = NS_PREFIX+"Category.";
    protected static final String NS_PREFIX_METHOD = NS_PREFIX+"Method.";
    protected static final String NS_PREFIX_PARAM = NS_PREFIX+"Parameter.";
    protected static final String NS_PREFIX_TYPE = NS_PREFIX+"Type.";

    protected static final String NS_SUFIX_LABEL = ".Label";
    protected static final String NS_SUFIX_HELP = ".Help";

    /**
     * Resolves to "ReportGeneration.Category.StudyFeatures"; a category value is passed to getNls
     * unchanged, with no suffix added.
     */
    protected static final String NS_CATEGORY_STUDY = NS_PREFIX_CATEGORY +"StudyFeatures";
    protected static final XLogger Logger = XLoggerFactory.getXLogger(SbrcAbstractPLMConnector.class.getCanonicalName());

    /**
     * Wrapper implementing UniObjet
     *
     * @param <T> wrapped object
     * @param <V> object found in the user context
     */
    public class ProxyObject<T,V> implements UniObject {
        final String id;
        final T object;
        final V context;
        final Type type;

        /**
         * The type is resolved through the enclosing connector's getTypeNamed, so a failed PLM
         * lookup aborts construction with a ConnectorException.
         */
        public ProxyObject(SbrcAbstractPLMConnector connector, RequestNfo requestNfo, String typeName, T object, String id, V context) throws IRGNConnector.ConnectorException {
            this.object = object;
            this.id = id;
            this.type = getTypeNamed(requestNfo, typeName);
            this.context = context;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public Type getType() {
            return type;
        }


        public T getObject(){
            return object;
        }

        public V getContext(){
            return context;
        }

        @Override
        public IRGNConnector getConnector() {
            // ProxyObject is a non-static inner class, so this returns the connector instance that
            // created it.
            return SbrcAbstractPLMConnector.this;
        }

        @Override
        public Object invoke(Method method, Object... params) throws ConnectorException {
            // A failed call is printed and handed on to the caller.
            try {
                // Resolves to the UniObject overload, so the connector must declare a public
                // handler whose first parameter is ProxyObject or one of its superclasses.
                return doInvoke(this, method, params);
            } catch (ConnectorException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * When on methods allow to import automatically a RGN method
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface RGNMethod {
        String category();
        String type();
        String nlsKey();
        String returnType();
        /**
         * Passed to the data-model method as its cardinality when not overridden.
         */
        int cardinality() default 1;

        /**
         * These names are matched in getTypeNamed; any other name is looked up as a PLM type.
         */
        String BOOLEAN = "Boolean";
        String INTEGER = "Integer";
        String STRING  = "String";
        String RICHTEXT = "RichText";
        String IMAGE = "Image";
        String UNKNOWN = "?";
    }

    /**
     * allow to describe the parameters of the method
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface RGNParams {

        /**
         * Read as parallel arrays indexed together: the loop runs over type().length, so name,
         * nlsKey and cardinality need at least that many entries, and the one-element cardinality
         * default only covers a single parameter.
         */
        String[] name();
        String[] type();
        String[] nlsKey();
        int[] cardinality() default {1};
    }

    /**
     * Annotation allowing to include this type in the data model
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface RGNType {
        String name();

        String nlsKey();
    }

    /**
     * Resolves a type name to one of the standard types, or else to a PLM type.
     */
    protected Type getTypeNamed(RequestNfo requestNfo, String typeName) throws ConnectorException {
        // A switch on a String throws NullPointerException for a null name. For example, "Integer"
        // yields Util.STANDARD_INTEGER, while any unlisted name goes to DataModelServices.
        switch (typeName){
        case RGNMethod.BOOLEAN: return Util.STANDARD_BOOLEAN;
        case RGNMethod.INTEGER: return Util.STANDARD_INTEGER;
        case RGNMethod.STRING:  return Util.STANDARD_STRING;
        case RGNMethod.RICHTEXT: return Util.STANDARD_RICHTEXT;
        case RGNMethod.IMAGE: return Util.STANDARD_IMAGE;
        case RGNMethod.UNKNOWN: return Util.STANDARD_UNKNOWN;
        default: return DataModelServices.getPLMTypeNamed(requestNfo, typeName);
        }
    }

    public abstract NlsString getNls(String key);

    public abstract void afterReportGeneration() throws ConnectorException;

    /**
     * Allows to add/update methods from an annotated class
     *
     */
    public void fillMethodsOfType(RequestNfo requestNfo, Type type) throws ConnectorException {
        // Only methods declared directly in the concrete subclass are scanned, at any access
        // level; inherited annotated methods are ignored.
        for (java.lang.reflect.Method m : getClass().getDeclaredMethods()) {
            RGNMethod rgnMethod = m.getAnnotation(RGNMethod.class);
            if (rgnMethod != null){
                // only the methods declared for the requested type
                if (type.getName().equals(getTypeNamed(requestNfo, rgnMethod.type()).getName())) {
                    String category = rgnMethod.category();
                    Method method  = DataModelFactory.newMethod(getTypeNamed(requestNfo, rgnMethod.type()),
                        m.getName(),
                        getNls(rgnMethod.nlsKey() + NS_SUFIX_LABEL),
                        getNls(rgnMethod.nlsKey() + NS_SUFIX_HELP),
                        getNls(category),
                        0,
                        rgnMethod.cardinality(),
                        getTypeNamed(requestNfo, rgnMethod.returnType()),
                        this);

                    // If the method has parameters
                    RGNParams rgnParams = m.getAnnotation(RGNParams.class);
                    if (rgnParams != null) {
                        for (int i = 0; i < rgnParams.type().length; i++) {
                            // Parameters are attached to the new method in array order, with their
                            // label key built from nlsKey plus ".Label".
                            DataModelFactory.newMethodParameter(method,
                                rgnParams.name()[i],
                                getNls(rgnParams.nlsKey()[i] + NS_SUFIX_LABEL),
                                getTypeNamed(requestNfo, rgnParams.type()[i]),
                                rgnParams.cardinality()[i]);
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds a type to the data model for each field annotated with RGNType.
     */
    public void fillTypes(RequestNfo requestNfo, TypeStructure typeStructure) throws ConnectorException {
        // Only fields of the concrete subclass are read, and only for their annotation; the field
        // values are never used.
        Field[] fields = getClass().getDeclaredFields();
        for (Field field : fields){
            RGNType rgnType = field.getAnnotation(RGNType.class);
            if (rgnType != null){
                // For an nlsKey of "K" the label is looked up under "K.Label".
                DataModelFactory.newType(requestNfo, rgnType.name(), getNls(rgnType.nlsKey() + NS_SUFIX_LABEL), typeStructure, this, false);
            }
        }
    }

    @Override
    public String getLabel() {
        // The label is the simple name of the concrete connector class.
        return getClass().getSimpleName();
    }

    @Override
    public Collection<PublicProperty> getPublicProperties(RequestNfo requestNfo) {
        // A new empty list is returned on every call.
        return new ArrayList<>();
    }


    /**
     * Invokes the corresponding method on objects implementing EnoviaObject
     */
    protected Object doInvoke(EnoviaObject object, Method method, Object... params) throws ConnectorException {
        try {
            // A ConnectorException passes through unchanged; any other exception is rewrapped with
            // the method name.
            return doInvoke((UniObject) object, method, params);
        } catch (ConnectorException e){
            throw e;
        } catch (Exception e) {
            throw new ConnectorException("Cannot call "+method.getName()+": "+e);
        }
    }

    /**
     * Invokes the corresponding method
     */
    public Object doInvoke(UniObject object, Method method, Object... params) throws ConnectorException {
        Object result = null;
        try {
            java.lang.reflect.Method javaMethod = null;
            // The search starts at the object's runtime class and climbs the superclass chain. A
            // ProxyObject first tries (ProxyObject, Method, Object[]) and then (Object, Method,
            // Object[]); interfaces are never tried.
            Class objectClass = object.getClass();
            while (javaMethod == null && objectClass != null){
                try {
                    // getMethod only finds public methods, though these may be inherited by the
                    // connector class.
                    javaMethod = getClass().getMethod(method.getName(), objectClass, Method.class, Object[].class);
                } catch (NoSuchMethodException ex){
                    // Try a different class
                }
                objectClass = objectClass.getSuperclass();
            }
            if (javaMethod == null)
                throw new ConnectorException(method.getName()+", the method is not defined");
            // params is passed as a single Object[] argument to match the handler's array
            // parameter.
            result = javaMethod.invoke(this, object, method, params);
        } catch (Exception e) {
            // Every failure lands here, including the "not defined" case and exceptions thrown
            // inside the handler. Each is logged and rethrown as a ConnectorException carrying
            // only the message text.
            Logger.error("Cannot call "+method.getName()+": "+e);
            e.printStackTrace();
            throw new ConnectorException("Cannot call "+method.getName()+": "+e.getMessage());
        }
        return result;
    }
}
