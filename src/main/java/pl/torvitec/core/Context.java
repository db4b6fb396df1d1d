/*
 * Small dependency-injection container that builds objects from XML definitions in raw resources.
 * useDependencies parses instance and alias elements into Dependency records. getInstance resolves
 * aliases, then returns a cached object or creates one by reflection, calling the chosen
 * constructor with other named instances and then public setters for attribute and attribute-list
 * references. Created and registered objects are cached per name, so a name yields one shared
 * object until rebuildInstances or cleanDependencies empties the cache. getRegistry returns one
 * lazily made process-wide container, while createNewInstance gives an independent, empty one.
 */
package pl.torvitec.core;

import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import pl.torvitec.core.exceptions.TorvitecContextException;

public class Context {

    /**
     * Created on the first getRegistry call.
     */
    private static Context instance;
    /**
     * Definitions keyed by instance name; a later definition with the same name replaces an
     * earlier one, even one from another resource.
     */
    private HashMap<String, Dependency> dependencies = new HashMap<>();
    /**
     * Maps an alias name to a target name; the target may itself be an alias.
     */
    private HashMap<String, String> aliases = new HashMap<>();
    /**
     * Cache of built or registered objects; a name found here is returned without consulting its
     * definition.
     */
    private HashMap<String, Object> instances = new HashMap<>();
    /**
     * Raw resource ids already parsed, so useDependencies loads each file only once.
     */
    private Set<Integer> loadedResources = new HashSet<>();

    private Context() {
    }

    public static Context getRegistry() {
        if (instance == null) {
            instance = new Context();
        }
        return instance;
    }

    public static Context createNewInstance() {
        return new Context();
    }

    /**
     * Aliases resolve recursively, e.g. alias "repo" pointing to "sqlRepo" fetches or builds
     * sqlRepo. A name with no alias, cached object or definition yields null, and that null is not
     * cached.
     */
    public Object getInstance(String name) {
        if (aliases.containsKey(name)) {
            return getInstance(aliases.get(name));
        } else {
            return instances.containsKey(name)
                    ? instances.get(name)
                    : createInstance(name);
        }
    }

    /**
     * A registered object takes precedence over any definition of the same name, but
     * rebuildInstances and cleanDependencies drop it just like created ones.
     */
    public Context registerInstance(String name, Object object) {
        instances.put(name, object);
        return this;
    }

    /**
     * Returns at once if this resource id was already loaded. Otherwise it parses the file and
     * records the id only after parsing succeeds, so a failed file is not marked as loaded.
     */
    public Context useDependencies(android.content.Context context, int resourceId) {
        for (Integer id : loadedResources) {
            if (id.equals(resourceId)) {
                return this;
            }
        }
        InputStream dependencyFile = context.getResources().openRawResource(resourceId);
        try {
            loadDependencies(dependencyFile);
        } finally {
            // Errors while closing are ignored; parse errors from the try block still propagate.
            try {
                dependencyFile.close();
            } catch (IOException e) {
            }
        }
        loadedResources.add(resourceId);
        return this;
    }

    /**
     * Keeps definitions and aliases, so the next getInstance for each name builds a fresh object.
     */
    public Context rebuildInstances() {
        instances.clear();
        return this;
    }

    /**
     * Aliases are not cleared here, so they stay mapped to names that may be defined again later.
     */
    public Context cleanDependencies() {
        dependencies.clear();
        loadedResources.clear();
        instances.clear();
        return this;
    }

    /**
     * Expects instance elements with name, class and optional parent attributes, holding
     * constructor/argument, attribute and attribute-list/item children that name other instances
     * by ref, plus alias elements with name and ref. getElementsByTagName searches all
     * descendants, so matching elements are found at any depth. Parse and IO failures surface as
     * TorvitecContextException.
     */
    private void loadDependencies(InputStream dependencyFile) throws TorvitecContextException {
        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(dependencyFile);
            doc.getDocumentElement().normalize();
            NodeList instancesDefinitions = doc.getElementsByTagName("instance");
            for (int i = 0; i < instancesDefinitions.getLength(); i++) {
                Node instanceDef = instancesDefinitions.item(i);
                if (instanceDef.getNodeType() == Node.ELEMENT_NODE) {
                    Element instance = (Element) instanceDef;
                    Dependency dependency = new Dependency();
                    String name = instance.getAttribute("name");
                    String classPath = instance.getAttribute("class");
                    String parent = instance.getAttribute("parent");
                    // getAttribute returns an empty string for a missing attribute, so only a
                    // non-empty parent is recorded.
                    if (!TextUtils.isEmpty(parent)) {
                        dependency.parent = parent;
                    }
                    try {
                        // Class names must be fully qualified; they resolve at load time, so a bad
                        // name fails the file at that point.
                        dependency.aClass = Class.forName(classPath);
                    } catch (ClassNotFoundException e) {
                        throw new TorvitecContextException("Can not find class " + classPath, e);
                    }
                    NodeList constructorsDefinitions = instance.getElementsByTagName("constructor");
                    // Only the first constructor element is used; without one, constructorTypes
                    // stays null and createInstance calls the no-argument constructor.
                    if (constructorsDefinitions.getLength() > 0) {
                        Node constructorDef = constructorsDefinitions.item(0);
                        if (constructorDef.getNodeType() == Node.ELEMENT_NODE) {
                            NodeList constructorArguments = ((Element) constructorDef).getElementsByTagName("argument");
                            // Types and refs are filled in the same order, so index i of both
                            // lists describes the i-th constructor parameter.
                            dependency.constructorTypes = new ArrayList<>(constructorArguments.getLength());
                            dependency.constructorArguments = new ArrayList<>(constructorArguments.getLength());
                            for (int j = 0; j < constructorArguments.getLength(); j++) {
                                Node constructorArg = constructorArguments.item(j);
                                if (constructorArg.getNodeType() == Node.ELEMENT_NODE) {
                                    Element argument = (Element) constructorArg;
                                    String argType = argument.getAttribute("type");
                                    Class aClass;
                                    try {
                                        aClass = Class.forName(argType);
                                    } catch (ClassNotFoundException e) {
                                        throw new TorvitecContextException("Can not find type " + argType, e);
                                    }
                                    dependency.constructorTypes.add(aClass);
                                    dependency.constructorArguments.add(argument.getAttribute("ref"));
                                }
                            }
                        }
                    }
                    NodeList attributesDefinitions = instance.getElementsByTagName("attribute");
                    if (attributesDefinitions.getLength() > 0) {
                        // A repeated attribute name keeps only the last ref.
                        dependency.references = new HashMap<String, String>();
                        for (int j = 0; j < attributesDefinitions.getLength(); j++) {
                            Node attributeDef = attributesDefinitions.item(j);
                            if (attributeDef.getNodeType() == Node.ELEMENT_NODE) {
                                Element attribute = (Element) attributeDef;
                                dependency.references.put(attribute.getAttribute("name"), attribute.getAttribute("ref"));
                            }
                        }
                    }
                    NodeList listAttributesDefinitions = instance.getElementsByTagName("attribute-list");
                    if (listAttributesDefinitions.getLength() > 0) {
                        dependency.listReferences = new HashMap<String, List<String>>();
                        for (int j = 0; j < listAttributesDefinitions.getLength(); j++) {
                            Node listAttributesDef = listAttributesDefinitions.item(j);
                            if (listAttributesDef.getNodeType() == Node.ELEMENT_NODE) {
                                Element listAttributes = (Element) listAttributesDef;
                                // An attribute-list with no items still maps to an empty list, so
                                // its setter receives an empty list.
                                List<String> items = new LinkedList<>();
                                NodeList attributes = listAttributes.getElementsByTagName("item");
                                if (attributes.getLength() > 0) {
                                    for (int k = 0; k < attributes.getLength(); k++) {
                                        Node attributeDef = attributes.item(k);
                                        if (attributeDef.getNodeType() == Node.ELEMENT_NODE) {
                                            Element attribute = (Element) attributeDef;
                                            items.add(attribute.getAttribute("ref"));
                                        }
                                    }
                                }
                                dependency.listReferences.put(listAttributes.getAttribute("name"), items);
                            }
                        }
                    }
                    dependencies.put(name, dependency);
                }
            }
            // Aliases are only stored here and resolved later by getInstance, so an alias may
            // point to a name defined in another resource.
            NodeList aliasesList = doc.getElementsByTagName("alias");
            for (int i = 0; i < aliasesList.getLength(); i++) {
                Node item = aliasesList.item(i);
                if (item.getNodeType() == Node.ELEMENT_NODE) {
                    Element alias = (Element) item;
                    String name = alias.getAttribute("name");
                    String ref = alias.getAttribute("ref");
                    aliases.put(name, ref);
                }
            }
        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw new TorvitecContextException("Can not open dependencies file");
        }
    }

    /**
     * Returns null when no definition exists. The constructor is found by the exact declared
     * argument types and made accessible, so private constructors work; each argument ref is
     * resolved through getInstance, which may build further objects first.
     */
    private Object createInstance(String instanceName) throws TorvitecContextException {
        Object created = null;
        Dependency dependency = dependencies.get(instanceName);
        if (dependency != null) {
            Constructor constructor;
            try {
                if (dependency.constructorTypes != null) {
                    constructor = dependency.aClass.getDeclaredConstructor(dependency.constructorTypes.toArray(new Class[dependency.constructorTypes.size()]));
                } else {
                    constructor = dependency.aClass.getDeclaredConstructor();
                }
                constructor.setAccessible(true);
            } catch (NoSuchMethodException e) {
                throw new TorvitecContextException("Can not find constructor of instance " + instanceName + " using given types of arguments");
            }
            try {
                if (dependency.constructorArguments != null) {
                    List<Object> arguments = new ArrayList<>(dependency.constructorArguments.size());
                    for (String arg : dependency.constructorArguments) {
                        arguments.add(getInstance(arg));
                    }
                    created = constructor.newInstance(arguments.toArray(new Object[arguments.size()]));
                } else {
                    created = constructor.newInstance();
                }
            } catch (InstantiationException | IllegalAccessException | InvocationTargetException e) {
                throw new TorvitecContextException("Can not create instance of " + instanceName, e);
            }
            // Cached before injection, so setter references back to this name receive this same
            // object instead of building another.
            instances.put(instanceName, created);
            try {
                injectDependencies(instanceName, dependency, created);
            } catch (TorvitecContextException e) {
                // A half-injected object is not kept for later requests.
                instances.remove(instanceName);
                throw e;
            }
        }
        return created;
    }

    private void injectDependencies(String instanceName, Dependency dependency, Object target) {
        // Parent definitions inject first, recursively up the chain, into the same target; their
        // setters are looked up on the parent's class.
        if (dependency.parent != null) {
            Dependency parent = dependencies.get(dependency.parent);
            if (parent == null) {
                throw new TorvitecContextException("Can not find parent for " + instanceName + " as " + dependency.parent);
            }
            injectDependencies(dependency.parent, parent, target);
        }
        if (dependency.references != null) {
            for (Map.Entry<String, String> references : dependency.references.entrySet()) {
                String attribute = references.getKey();
                // Each ref is resolved, and built if needed, before its setter is called; HashMap
                // iteration means setter calls do not follow file order.
                Object instance = getInstance(references.getValue());
                injectDependency(instanceName, dependency, target, attribute, instance);
            }
        }
        if (dependency.listReferences != null) {
            for (Map.Entry<String, List<String>> references : dependency.listReferences.entrySet()) {
                String attribute = references.getKey();
                // Items keep the order of the item elements; a name that resolves to nothing adds
                // a null entry.
                List instancesList = new LinkedList();
                List<String> referencesList = references.getValue();
                for (String ref : referencesList) {
                    instancesList.add(getInstance(ref));
                }
                injectDependency(instanceName, dependency, target, attribute, instancesList);
            }
        }
    }

    private void injectDependency(String name, Dependency dependency, Object instance, String attribute, Object reference) {
        // Builds a bean-style setter name: attribute userRepository gives setUserRepository. An
        // empty name makes substring throw StringIndexOutOfBoundsException.
        String setterName = "set" + attribute.substring(0, 1).toUpperCase() + attribute.substring(1, attribute.length());
        // Only the method name is matched, not the parameter type, so the reference must fit the
        // parameter of the method found.
        Method setter = findMethod(setterName, dependency.aClass);
        if (setter != null) {
            try {
                setter.invoke(instance, reference);
            } catch (IllegalAccessException | InvocationTargetException e) {
                throw new TorvitecContextException("Can not find setter for " + attribute + " in " + name);
            }
        } else {
            throw new TorvitecContextException("Can not find setter for " + attribute + " in " + name);
        }
    }

    /**
     * Searches public methods, including inherited ones, and returns the first with the given
     * name. With overloads, which one is returned depends on getMethods order, which is
     * unspecified.
     */
    private static java.lang.reflect.Method findMethod(String name, Class mClass) {
        Method[] methods = mClass.getMethods();
        if (methods != null && methods.length > 0) {
            for (Method method : methods) {
                if (method.getName().equals(name)) {
                    return method;
                }
            }
        }
        return null;
    }

    /**
     * One parsed instance definition; a null field means the XML had no such section.
     */
    private class Dependency {

        public HashMap<String, String> references;
        public HashMap<String,List<String>> listReferences;
        public String parent;
        public Class aClass;
        /**
         * Parallel to constructorArguments, with the same length and order.
         */
        public List<Class> constructorTypes;
        public List<String> constructorArguments;
    }
}
