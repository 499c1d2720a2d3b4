/*
 * Part of the WebLogic stand-in: one MBean that the stand-in server serves. It holds the
 * attribute values it is given, with their own Java types; Name and Type default to the keys of
 * its ObjectName. Its MBeanInfo names the weblogic interface it stands for, which the legacy
 * API implements. A subclass adds operations as public methods, invoked by name.
 */
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

public class StandInMBean implements DynamicMBean {
    private final ObjectName name;
    private final Class<?> type;
    protected final Map<String, Object> attributes = new LinkedHashMap<String, Object>();

    /**
     * @param type the weblogic interface this MBean stands for in the legacy API, or null
     * @param attributes attribute names and values, in pairs
     */
    public StandInMBean(String name, Class<?> type, Object... attributes) throws MalformedObjectNameException {
        this.name = new ObjectName(name);
        this.type = type;
        for (int i = 0; i + 1 < attributes.length; i += 2) {
            this.attributes.put((String) attributes[i], attributes[i + 1]);
        }
    }

    public ObjectName objectName() {
        return name;
    }

    public Object getAttribute(String attribute) throws AttributeNotFoundException {
        if (attributes.containsKey(attribute)) {
            return attributes.get(attribute);
        }
        if ((attribute.equals("Name") || attribute.equals("Type")) && name.getKeyProperty(attribute) != null) {
            return name.getKeyProperty(attribute);
        }
        throw new AttributeNotFoundException(attribute + " of " + name);
    }

    public void setAttribute(Attribute attribute) {
        attributes.put(attribute.getName(), attribute.getValue());
    }

    public AttributeList getAttributes(String[] names) {
        AttributeList list = new AttributeList();
        for (String n : names) {
            try {
                list.add(new Attribute(n, getAttribute(n)));
            } catch (AttributeNotFoundException e) {
                // left out, as JMX does
            }
        }
        return list;
    }

    public AttributeList setAttributes(AttributeList list) {
        for (Attribute a : list.asList()) {
            setAttribute(a);
        }
        return list;
    }

    public Object invoke(String operation, Object[] params, String[] signature) throws MBeanException, ReflectionException {
        int argc = params == null ? 0 : params.length;
        for (Method m : operations()) {
            if (m.getName().equals(operation) && m.getParameterCount() == argc) {
                try {
                    return m.invoke(this, params);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    if (cause instanceof Exception) {
                        throw new MBeanException((Exception) cause);
                    }
                    throw new MBeanException(e);
                } catch (IllegalAccessException | IllegalArgumentException e) {
                    throw new ReflectionException(e);
                }
            }
        }
        throw new ReflectionException(new NoSuchMethodException(operation + " of " + name));
    }

    /** The public methods that a subclass adds; overridden DynamicMBean methods are no operations. */
    private List<Method> operations() {
        List<Method> ops = new ArrayList<Method>();
        for (Method m : getClass().getMethods()) {
            Class<?> owner = m.getDeclaringClass();
            if (owner != StandInMBean.class && owner != Object.class && !isDynamicMBeanMethod(m)) {
                ops.add(m);
            }
        }
        return ops;
    }

    private static boolean isDynamicMBeanMethod(Method m) {
        try {
            DynamicMBean.class.getMethod(m.getName(), m.getParameterTypes());
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    public MBeanInfo getMBeanInfo() {
        List<MBeanAttributeInfo> attrs = new ArrayList<MBeanAttributeInfo>();
        for (Map.Entry<String, Object> e : attributes.entrySet()) {
            Object v = e.getValue();
            attrs.add(new MBeanAttributeInfo(e.getKey(), v == null ? Object.class.getName() : v.getClass().getName(),
                    e.getKey(), true, true, false));
        }
        List<MBeanOperationInfo> ops = new ArrayList<MBeanOperationInfo>();
        for (Method m : operations()) {
            ops.add(new MBeanOperationInfo(m.getName(), m));
        }
        return new MBeanInfo(type == null ? getClass().getName() : type.getName(), name.toString(),
                attrs.toArray(new MBeanAttributeInfo[0]), null, ops.toArray(new MBeanOperationInfo[0]), null);
    }
}
