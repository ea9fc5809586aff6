/*
 * Lets one subclass serve both directions of a conversion between its two type arguments:
 * getConvertibleTypes reads S and T from the subclass's generic declaration and reports both
 * pairs, and convert picks dto2row or row2dto by the requested target type.
 */
package com.company.core.converter;

import java.util.Set;

import org.springframework.core.ResolvableType;
import org.springframework.core.convert.TypeDescriptor;
import org.springframework.core.convert.converter.Converter;
import org.springframework.core.convert.converter.GenericConverter;

/**
 * Converts a gate item (S) to its row (T) and back; the program's conversion service registers
 * every such converter in both directions.
 */
public abstract class AbstractConverter<S, T> implements GenericConverter {

    protected abstract Converter<T, S> row2dto();

    protected abstract Converter<S, T> dto2row();

    @Override
    public Set<ConvertiblePair> getConvertibleTypes() {
        // Resolving against AbstractConverter yields the concrete subclass's arguments, e.g. a
        // subclass of AbstractConverter<A, B> gives A and B.
        ResolvableType type = ResolvableType.forClass(getClass()).as(AbstractConverter.class);
        Class<?> dtoClass = type.resolveGeneric(0);
        Class<?> rowClass = type.resolveGeneric(1);
        return Set.of(new ConvertiblePair(dtoClass, rowClass), new ConvertiblePair(rowClass, dtoClass));
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object convert(Object source, TypeDescriptor sourceType, TypeDescriptor targetType) {
        // A null source gives null without calling either converter.
        if (source == null) {
            return null;
        }
        Class<?> rowClass = ResolvableType.forClass(getClass()).as(AbstractConverter.class).resolveGeneric(1);
        // A target assignable to the row class means S to T, any other target T to S.
        return rowClass.isAssignableFrom(targetType.getType())
                ? dto2row().convert((S) source)
                : row2dto().convert((T) source);
    }
}
