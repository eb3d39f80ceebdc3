/*
 * Creates reflection objects for Kotlin references: property and function calls return their
 * argument unchanged, class and package references are wrapped in new Basic objects, and lambdas
 * render as text through renderFunctionToString.
 */
package kotlin.jvm.internal;

import reflect.ClassContainer;
import reflect.ClassReference;
import reflect.ReflectedElement;
import reflect.ReflectedMutableProperty1;
import reflect.ReflectedProperty0;
import reflect.ReflectedProperty1;
import reflect.ReflectedProperty2;

public class BasicReflectionFactory {
	public String renderLambdaToString(LambdaBase lambdaReference) {
        return renderFunctionToString(lambdaReference);
    }

    public ReflectedMutableProperty1 mutableProperty1(MutablePropertyReference1Base propertyReference1Base) {
        return propertyReference1Base;
    }

    public ReflectedProperty2 property2(PropertyReference2Base propertyReference2) {
        return propertyReference2;
    }

    public ReflectedProperty1 property1(PropertyReference1Base propertyReference1) {
        return propertyReference1;
    }

    public ReflectedProperty0 property0(PropertyReference0Base propertyReference0) {
        return propertyReference0;
    }

    public ClassContainer createPackageReference(Class cls, String name) {
        return new BasicPackageReference(cls, name);
    }

    public ClassReference createClassReference(Class cls) {
        return new BasicClassReference(cls);
    }

    public ReflectedElement function(FunctionReferenceBase functionReference) {
        return functionReference;
    }

    /**
     * Uses the first directly declared generic interface, so a class declaring none throws
     * ArrayIndexOutOfBoundsException; for example kotlin.jvm.functions.Function1<java.lang.String,
     * kotlin.Unit> becomes Function1<java.lang.String, kotlin.Unit>, and other names come back
     * whole.
     */
    public String renderFunctionToString(FunctionWithArity lambda) {
        String type = lambda.getClass().getGenericInterfaces()[0].toString();
        String prefix = "kotlin.jvm.functions.";
        if (type.startsWith(prefix)) {
            return type.substring(prefix.length() + 0);
        }
        return type;
    }

}
