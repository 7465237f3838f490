package org.obritix.tdk.utils;

import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import junit.framework.Assert;

/**
 * Classe utilitária para permitir manipulação de campos ou métodos privados ou
 * protegidos.
 */
public class PrivateAccessor {
    /**
     * Recupera um atributo privado de uma classe.
     * 
     * @param clazz objeto representando a classe.
     * @param fieldName nome do atributo a ser recuperado.
     * @return objeto representando o atributo.
     */
    public static Field getAccessiblePrivateField(Class<?> clazz, String fieldName) {
        Assert.assertNotNull(clazz);
        Assert.assertNotNull(fieldName);
        
        // Only declared fields are returned, so the class and then each superclass are scanned in
        // turn. When a name is shadowed, the field in the most derived class wins.
        Field fields[] = clazz.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            if (fieldName.equals(fields[i].getName())) {
                fields[i].setAccessible(true);
                return fields[i];
            }
        }
        
        Class<?> superClazz = clazz.getSuperclass();
        while(superClazz != null){
            fields = superClazz.getDeclaredFields();
            for (int i = 0; i < fields.length; i++) {
                if (fieldName.equals(fields[i].getName())) {
                    fields[i].setAccessible(true);
                    return fields[i];
                }
            }   
            superClazz = superClazz.getSuperclass();
        }
        // Assert.fail throws, so the return below only satisfies the compiler.
        Assert.fail("Field '" + fieldName + "' not found");
        return null;
    }
    
    /**
     * Recupera o valor de um campo privado.
     * 
     * @param object objeto onde o campo é procurado.
     * @param fieldName nome do atributo a ser recuperado.
     * @return o valor do atributo.
     */
    public static Object getPrivateFieldValue(Object object, String fieldName) {
        Assert.assertNotNull(object);
        Assert.assertNotNull(fieldName);
        // The lookup starts at the runtime class, so fields declared in the object's superclasses
        // are found too.
        Field field = getAccessiblePrivateField(object.getClass(), fieldName);
        Assert.assertNotNull("Field '" + fieldName + "' not found", field);
        try {
            return field.get(object);
        } catch (IllegalArgumentException e) {
            Assert.fail("IllegalArgumentException accessing " + fieldName + " at object " + object.toString());
        } catch (IllegalAccessException e) {
            Assert.fail("IllegalAccessException accessing " + fieldName + " at object " + object.toString());
        }
        return null;
    }
    
    /**
     * Altera o valor de um campo privado.
     * 
     * @param object objeto onde o campo é procurado.
     * @param fieldName nome do atributo a ser recuperado.
     * @param value o novo valor do atributo.
     */
    public static void setPrivateFieldValue(Object object, String fieldName, Object value) {
        Assert.assertNotNull(object);
        Assert.assertNotNull(fieldName);
        
        Field field = getAccessiblePrivateField(object.getClass(), fieldName);
        Assert.assertNotNull("Field '" + fieldName + "' not found", field);
        
        try {
            // For primitive fields the value is unboxed. A null or wrongly typed value raises
            // IllegalArgumentException, which becomes a test failure.
            field.set(object, value);
        } catch (IllegalArgumentException e) {
            Assert.fail("IllegalArgumentException accessing " + fieldName + " at object " + object.toString());
        } catch (IllegalAccessException e) {
            Assert.fail("IllegalAccessException accessing " + fieldName + " at object " + object.toString());
        }
    }
    
    /**
     * Verifica se pelo menos um dos argumentos é uma instância da classe passada.
     * 
     * @param type tipo a ser avaliado
     * @param arguments lista de argumentos.
     * @return <code>true</code> caso a lista contenha um argumento de mesma 
     * classe/super classe de type.
     */
    private static boolean argumentsHasType(Class<?> type, Object... arguments){
        for (Object arg : arguments){
            // Matching is by assignability, not by position. One argument can satisfy several
            // parameter types. A primitive type takes its boxed value; null fits any other type.
            if (arg == null ? !type.isPrimitive()
                    : MethodType.methodType(type).wrap().returnType().isInstance(arg))
                return true;
        }
        return false;
    }
   
    /**
     * Verifica se cada tipo da lista esperada é atendido por algum dos
     * argumentos passados.
     * 
     * @param types lista de tipos.
     * @param arguments lista de argumentos.
     * @return <code>true</code> caso todos os tipos sejam atendidos.
     */
    private static boolean isSameArgumentsType(Class<?>[] types, Object... arguments){
        // A method matches only when it takes as many parameters as there are arguments.
        if (types.length != arguments.length) return false;
        for (Class<?> type : types){
            if (!argumentsHasType(type, arguments)) return false;
        }
        return true;
    }
    
    /**
     * Recupera um método privado de uma classe.
     * 
     * @param clazz objeto representando a classe.
     * @param methodName nome do método a ser recuperado.
     * @param arguments lista de argumentos do método.
     * @return objeto representando o método privado.
     */
    public static Method getAccessiblePrivateMethod(Class<?> clazz, String methodName, Object... arguments) {
        Assert.assertNotNull(clazz);
        Assert.assertNotNull(methodName);
        Method methods[] = clazz.getDeclaredMethods();
        // Overloads are tried in getDeclaredMethods order, which is unspecified, so the first
        // compatible one wins.
        for (int i = 0; i < methods.length; i++) {
            if (methodName.equals(methods[i].getName())) {
                if (isSameArgumentsType(methods[i].getParameterTypes(), arguments)){
                    methods[i].setAccessible(true);
                    return methods[i];
                }
            }
        }
        Class<?> superClazz = clazz.getSuperclass();
        // When nothing matches, the search climbs until the superclass of Object is null, and then
        // assertNotNull fails the test.
        return getAccessiblePrivateMethod(superClazz, methodName,  arguments);
    }
    
    /**
     * Chama um método privado.
     * 
     * @param object objeto sobre o qual o método deve ser chamado.
     * @param methodName nome do método.
     * @param arguments lista de argumentos do método.
     * @return o resultado da chamada do método (ou <code>null</code> caso sejá void).
     */
    public static Object callPrivateMethod(Object object, String methodName, Object... arguments) {
        Assert.assertNotNull(object);
        Method method = getAccessiblePrivateMethod(object.getClass(), methodName, arguments);
        Assert.assertNotNull("Method '" + methodName + "' not found", method);
        try {
            // Arguments are passed positionally, so they must be given in the declared parameter
            // order even though the lookup ignored order.
            return method.invoke(object, arguments);
        } catch (IllegalArgumentException e) {
            Assert.fail("IllegalArgumentException accessing " + methodName + " at object " + object.toString());
        } catch (IllegalAccessException e) {
            Assert.fail("IllegalAccessException accessing " + methodName + " at object " + object.toString());
        } catch (InvocationTargetException e) {
            // An exception thrown inside the invoked method arrives wrapped here and becomes a
            // test failure.
            Assert.fail("InvocationTargetException accessing " + methodName + " at object " + object.toString());
        }
        return null;
    }

}
