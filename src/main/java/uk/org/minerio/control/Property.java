package uk.org.minerio.control;

import fj.data.Option;
import java.beans.PropertyChangeEvent;

/** The name of a bound property, with its value's type. */
public final class Property<T> {
    public final String name;

    public Property(String name) {
        this.name = name;
    }

    public boolean matches(PropertyChangeEvent ev) {
        return name.equals(ev.getPropertyName());
    }

    @SuppressWarnings("unchecked")
    public Option<T> newValue(PropertyChangeEvent ev) {
        return Option.fromNull((T) ev.getNewValue());
    }
}
