/*
 * Static entry points that forward reflection requests from the reference and lambda bases to one
 * BasicReflectionFactory, fixed in the static initializer. The reflection-capable factory is used
 * when it loads, otherwise the basic one.
 */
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
    private static final BasicReflectionFactory FACTORY;
    private static final ClassReference[] EMPTY_CLASS_REFERENCES = new ClassReference[0];

	static {
        BasicReflectionFactory factory;
        // Uses the full reflection factory when it is on the class path, else the basic one
        try {
			String rfi = "kotlin.reflect.jvm.internal.ReflectionFactoryImpl";
            // forName loads and initializes the class, and newInstance needs an accessible
            // no-argument constructor. A class that exists but is not a BasicReflectionFactory
            // ends in ClassCastException.
            factory = (BasicReflectionFactory) Class.forName(rfi).newInstance();
		} catch (ClassCastException | IllegalAccessException | InstantiationException | ClassNotFoundException e) {
            // Any of the caught failures leaves the basic factory in place. An exception outside
            // this list escapes the static initializer, and Reflections then fails to initialize.
            factory = null;
        }
        FACTORY = factory == null ? new BasicReflectionFactory() : factory;
	}
	
	public static ClassReference createClassReference(Class cls) {
        return FACTORY.createClassReference(cls);
    }

    /**
     * Called from FunctionReferenceBase.computeReflected; each property method below is likewise
     * reached from its matching reference base.
     */
    public static ReflectedElement function(FunctionReferenceBase functionReference) {
        return FACTORY.function(functionReference);
    }

    public static ClassContainer createPackageReference(Class cls) {
        // The container is always created with an empty name.
        return FACTORY.createPackageReference(cls, "");
    }

    public static ReflectedProperty2 property2(PropertyReference2Base propertyReference2) {
        return FACTORY.property2(propertyReference2);
    }

    public static ReflectedProperty1 property1(PropertyReference1Base propertyReference1) {
        return FACTORY.property1(propertyReference1);
    }

    public static ReflectedProperty0 property0(PropertyReference0Base propertyReference0) {
        return FACTORY.property0(propertyReference0);
    }

    public static String renderFunctionToString(FunctionWithArity lambda) {
        return FACTORY.renderFunctionToString(lambda);
    }

    /**
     * Used by LambdaBase.toString, so a lambda's text depends on which factory was chosen.
     */
    public static String renderLambdaToString(LambdaBase lambdaReference) {
        return FACTORY.renderLambdaToString(lambdaReference);
    }

    public static ReflectedMutableProperty1 mutableProperty1(MutablePropertyReference1Base propertyReference1Base) {
        return FACTORY.mutableProperty1(propertyReference1Base);
    }
}
