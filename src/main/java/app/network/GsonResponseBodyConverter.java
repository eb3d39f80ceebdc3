/*
 * Parses one HTTP body into a T by wrapping the body's character reader in a Gson JsonReader and
 * passing it to the TypeAdapter that the factory chose.
 */
package app.network;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;

import java.io.IOException;

import converter.ValueConverter;

import http.HttpBody;

final class GsonResponseBodyConverter<T> implements ValueConverter<HttpBody, T> {
    private final TypeAdapter<T> adapter;
    private final Gson gson;

    GsonResponseBodyConverter(Gson gson, TypeAdapter<T> adapter) {
        this.gson = gson;
        this.adapter = adapter;
    }

    @Override
    public T convert(HttpBody value) throws IOException {
        JsonReader jsonReader = this.gson.newJsonReader(value.reader());
        // The body is closed in finally, so it is released whether the adapter returns a value or
        // throws.
        try {
            return this.adapter.read(jsonReader);
        } finally {
            value.close();
        }
    }
}
