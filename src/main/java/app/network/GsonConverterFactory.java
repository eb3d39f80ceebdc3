/*
 * Supplies Gson-backed body converters: for a requested Java type it fetches the matching
 * TypeAdapter from the shared Gson instance and pairs both in a GsonResponseBodyConverter, which
 * later parses an HttpBody.
 */
package app.network;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

import converter.ValueConverter;

import http.HttpBody;

public final class GsonConverterFactory extends ValueConverter.Factory {
    private final Gson gson;

    public GsonConverterFactory(Gson gson) {
        this.gson = gson;
    }

    @Override
    public ValueConverter<HttpBody, ?> create(Type type) {
        TypeAdapter<?> adapter = this.gson.getAdapter(TypeToken.get(type));
        return new GsonResponseBodyConverter(this.gson, adapter);
    }
}
