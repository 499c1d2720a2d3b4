/*
 * Part of the WebLogic stand-in: the typed MBean objects of the legacy API. Each one implements
 * WebLogicMBean, the interface its caller asks for and the interface that the served MBean names
 * as its class, and reads or calls the served MBean: a getter without arguments (getX, isX)
 * reads attribute X, any other method is invoked as an operation. ObjectNames that come back
 * where an MBean interface is declared become such objects again.
 */
package standin;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

import weblogic.management.WebLogicMBean;
import weblogic.management.WebLogicObjectName;

final class LegacyProxy implements InvocationHandler {
    private final MBeanServerConnection conn;
    private final ObjectName name;

    private LegacyProxy(MBeanServerConnection conn, ObjectName name) {
        this.conn = conn;
        this.name = name;
    }

    static Object of(MBeanServerConnection conn, ObjectName name, Class<?> declared) throws Exception {
        ClassLoader loader = WebLogicMBean.class.getClassLoader();
        Set<Class<?>> types = new LinkedHashSet<Class<?>>();
        types.add(WebLogicMBean.class);
        if (declared.isInterface()) {
            types.add(declared);
        }
        try {
            Class<?> served = Class.forName(conn.getMBeanInfo(name).getClassName(), false, loader);
            if (served.isInterface()) {
                types.add(served);
            }
        } catch (ClassNotFoundException e) {
            // an MBean that stands for no weblogic interface
        }
        return Proxy.newProxyInstance(loader, types.toArray(new Class<?>[0]), new LegacyProxy(conn, name));
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String m = method.getName();
        int argc = args == null ? 0 : args.length;
        if (method.getDeclaringClass() == Object.class) {
            if (m.equals("equals")) {
                return proxy == args[0];
            }
            return m.equals("hashCode") ? (Object) name.hashCode() : name.toString();
        }
        if (m.equals("getObjectName") && argc == 0) {
            return new WebLogicObjectName(name.getCanonicalName());
        }
        if (m.equals("getAttribute") && argc == 1) {
            return conn.getAttribute(name, (String) args[0]);
        }
        Object value;
        if (argc == 0 && m.startsWith("get") && m.length() > 3) {
            value = conn.getAttribute(name, m.substring(3));
        } else if (argc == 0 && m.startsWith("is") && m.length() > 2) {
            value = conn.getAttribute(name, m.substring(2));
        } else {
            Class<?>[] params = method.getParameterTypes();
            String[] signature = new String[params.length];
            for (int i = 0; i < params.length; i++) {
                signature[i] = params[i].getName();
            }
            value = conn.invoke(name, m, args, signature);
        }
        return convert(value, method.getReturnType());
    }

    private Object convert(Object value, Class<?> type) throws Exception {
        if (value instanceof ObjectName && type.isInterface()) {
            return of(conn, (ObjectName) value, type);
        }
        if (value instanceof ObjectName[] && type.isArray() && type.getComponentType().isInterface()) {
            ObjectName[] names = (ObjectName[]) value;
            Object array = Array.newInstance(type.getComponentType(), names.length);
            for (int i = 0; i < names.length; i++) {
                Array.set(array, i, names[i] == null ? null : of(conn, names[i], type.getComponentType()));
            }
            return array;
        }
        if (value instanceof Number && type.isPrimitive()) {
            Number n = (Number) value;
            if (type == int.class) {
                return n.intValue();
            }
            if (type == long.class) {
                return n.longValue();
            }
            if (type == double.class) {
                return n.doubleValue();
            }
        }
        return value;
    }
}
