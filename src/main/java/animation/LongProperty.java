package animation;

/**
 * The generic set(Object, Object) casts the value to Number and widens or narrows it to long
 * before the typed setter runs.
 */
public abstract class LongProperty<T> extends PropertyAccessor {

    /**
     * A type-specific variant of {@code set()}.
     *
     * @param object The object on which the setter is invoked.
     * @param value The new value to set the property.
     */
    public void setValue(final T object, long value) {
        applyLong(object, value);
    }

    public abstract void applyLong(final T object, long value);

    @Override
    public void set(Object object, Object value) {
        // The cast to T is unchecked, and a value that is not a Number throws ClassCastException.
        setValue((T) object, ((Number) value).longValue());
    }

    protected LongProperty() {
        super(null);
    }

}
