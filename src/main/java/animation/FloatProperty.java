package animation;

/**
 * The generic set(Object, Object) casts the value to Number and narrows it to float before the
 * typed setter runs.
 */
public abstract class FloatProperty<T> extends PropertyAccessor {

    /**
     * A type-specific variant of {@code set()}.
     *
     * @param object The object on which the setter is invoked.
     * @param value The new value to set the property.
     */
    public void setValue(final T object, float value) {
        applyFloat(object, value);
    }

    public abstract void applyFloat(final T object, float value);

    @Override
    public void set(Object object, Object value) {
        // The cast to T is unchecked, and a value that is not a Number throws ClassCastException.
        setValue((T) object, ((Number) value).floatValue());
    }

    protected FloatProperty() {
        // The parent is always given null here.
        super(null);
    }

}
