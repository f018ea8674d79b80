// Stand-in for Minecraft's StreamCodec: encodes a value into a buffer and decodes it back;
// composite() joins the codecs of a record's fields.
package net.minecraft.network.codec;

import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;

public interface StreamCodec<B, V> {
    V decode(B buffer);

    void encode(B buffer, V value);

    static <B, V> StreamCodec<B, V> of(BiConsumer<B, V> encoder, Function<B, V> decoder) {
        return new StreamCodec<>() {
            @Override
            public V decode(B buffer) {
                return decoder.apply(buffer);
            }

            @Override
            public void encode(B buffer, V value) {
                encoder.accept(buffer, value);
            }
        };
    }

    @SuppressWarnings("unchecked")
    static <B, C, T1> StreamCodec<B, C> composite(
            StreamCodec<? super B, T1> codec1, Function<C, T1> getter1,
            Function<T1, C> factory
    ) {
        return fields(values -> factory.apply((T1) values[0]), codec1, getter1);
    }

    @SuppressWarnings("unchecked")
    static <B, C, T1, T2> StreamCodec<B, C> composite(
            StreamCodec<? super B, T1> codec1, Function<C, T1> getter1,
            StreamCodec<? super B, T2> codec2, Function<C, T2> getter2,
            BiFunction<T1, T2, C> factory
    ) {
        return fields(values -> factory.apply((T1) values[0], (T2) values[1]), codec1, getter1, codec2, getter2);
    }

    /**
     * No three-field overload exists here, though Minecraft's StreamCodec has one.
     */
    @SuppressWarnings("unchecked")
    static <B, C, T1, T2, T3, T4> StreamCodec<B, C> composite(
            StreamCodec<? super B, T1> codec1, Function<C, T1> getter1,
            StreamCodec<? super B, T2> codec2, Function<C, T2> getter2,
            StreamCodec<? super B, T3> codec3, Function<C, T3> getter3,
            StreamCodec<? super B, T4> codec4, Function<C, T4> getter4,
            Function4<T1, T2, T3, T4, C> factory
    ) {
        return fields(
                values -> factory.apply((T1) values[0], (T2) values[1], (T3) values[2], (T4) values[3]),
                codec1, getter1, codec2, getter2, codec3, getter3, codec4, getter4
        );
    }

    @SuppressWarnings("unchecked")
    static <B, C, T1, T2, T3, T4, T5, T6, T7, T8, T9> StreamCodec<B, C> composite(
            StreamCodec<? super B, T1> codec1, Function<C, T1> getter1,
            StreamCodec<? super B, T2> codec2, Function<C, T2> getter2,
            StreamCodec<? super B, T3> codec3, Function<C, T3> getter3,
            StreamCodec<? super B, T4> codec4, Function<C, T4> getter4,
            StreamCodec<? super B, T5> codec5, Function<C, T5> getter5,
            StreamCodec<? super B, T6> codec6, Function<C, T6> getter6,
            StreamCodec<? super B, T7> codec7, Function<C, T7> getter7,
            StreamCodec<? super B, T8> codec8, Function<C, T8> getter8,
            StreamCodec<? super B, T9> codec9, Function<C, T9> getter9,
            Function9<T1, T2, T3, T4, T5, T6, T7, T8, T9, C> factory
    ) {
        return fields(
                values -> factory.apply(
                        (T1) values[0], (T2) values[1], (T3) values[2], (T4) values[3], (T5) values[4],
                        (T6) values[5], (T7) values[6], (T8) values[7], (T9) values[8]
                ),
                codec1, getter1, codec2, getter2, codec3, getter3, codec4, getter4, codec5, getter5,
                codec6, getter6, codec7, getter7, codec8, getter8, codec9, getter9
        );
    }

    /**
     * Codec of a record from alternating field codecs and getters, in field order.
     */
    @SuppressWarnings("unchecked")
    private static <B, C> StreamCodec<B, C> fields(Function<Object[], C> factory, Object... codecsAndGetters) {
        return of(
                (buffer, value) -> {
                    for (int i = 0; i < codecsAndGetters.length; i += 2) {
                        ((StreamCodec<B, Object>) codecsAndGetters[i]).encode(
                                buffer,
                                ((Function<C, Object>) codecsAndGetters[i + 1]).apply(value)
                        );
                    }
                },
                buffer -> {
                    Object[] values = new Object[codecsAndGetters.length / 2];

                    for (int i = 0; i < values.length; i++) {
                        values[i] = ((StreamCodec<B, Object>) codecsAndGetters[2 * i]).decode(buffer);
                    }

                    return factory.apply(values);
                }
        );
    }

    /**
     * Declared here; Minecraft's composite takes the function types of Mojang's DataFixerUpper
     * library instead.
     */
    interface Function4<T1, T2, T3, T4, R> {
        R apply(T1 t1, T2 t2, T3 t3, T4 t4);
    }

    interface Function9<T1, T2, T3, T4, T5, T6, T7, T8, T9, R> {
        R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5, T6 t6, T7 t7, T8 t8, T9 t9);
    }
}
