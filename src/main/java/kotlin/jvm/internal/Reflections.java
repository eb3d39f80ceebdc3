package kotlin.jvm.internal;

import reflect.ClassContainer;
import reflect.ClassReference;
import reflect.ReflectedElement;
import reflect.ReflectedMutableProperty1;
import reflect.ReflectedProperty0;
import reflect.ReflectedProperty1;
import reflect.ReflectedProperty2;

public class Reflections {
    /**
     * Every static method below delegates to this one factory, chosen once when the class loads.
     */
    private static final BasicReflectionFactory a;
    private static final ClassReference[] b = new ClassReference[0];

	static {
        BasicReflectionFactory factory;
        // Uses the full reflection factory when it is on the class path, else the basic one
        try {
			String rfi = "kotlin.reflect.jvm.internal.ReflectionFactoryImpl";
            factory = (BasicReflectionFactory) Class.forName(rfi).newInstance();
		} catch (ClassCastException | IllegalAccessException | InstantiationException | ClassNotFoundException e) {
            factory = null;
        }
        a = factory == null ? new BasicReflectionFactory() : factory;
	}
	
	public static ClassReference b(Class cls) {
        return a.b(cls);
    }

    public static ReflectedElement a(FunctionReferenceBase functionReference) {
        return a.a(functionReference);
    }

    public static ClassContainer c(Class cls) {
        // The container is always created with an empty name.
        return a.c(cls, "");
    }

    public static ReflectedProperty2 f(PropertyReference2Base propertyReference2) {
        return a.f(propertyReference2);
    }

    public static ReflectedProperty1 e(PropertyReference1Base propertyReference1) {
        return a.e(propertyReference1);
    }

    public static ReflectedProperty0 d(PropertyReference0Base propertyReference0) {
        return a.d(propertyReference0);
    }

    public static String h(FunctionWithArity lambda) {
        return a.h(lambda);
    }

    public static String i(LambdaBase lambdaReference) {
        return a.i(lambdaReference);
    }

    public static ReflectedMutableProperty1 g(MutablePropertyReference1Base propertyReference1Base) {
        return a.g(propertyReference1Base);
    }
}
