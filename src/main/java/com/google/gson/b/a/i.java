/*
 * Turns ordinary classes into JSON adapters by reflection. The factory method walks the class and
 * then each superclass up to Object, keeps each declared field allowed for writing or reading, and
 * maps every JSON name of that field to a bound field in a LinkedHashMap. Adapter a reads by
 * creating an instance and setting fields looked up by name, and writes by visiting the map in
 * insertion order.
 */
package com.google.gson.b.a;

import com.google.gson.JsonSyntaxException;
import com.google.gson.s;
import com.google.gson.t;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class i implements t {
  private final com.google.gson.b.c a_4;
  private final com.google.gson.e b_3;
  private final com.google.gson.b.d c;
  private final d d;
  
  public i(com.google.gson.b.c constructors, com.google.gson.e naming, com.google.gson.b.d excluder, d annotationAdapterFactory)
  {
    a_4 = constructors;
    b_3 = naming;
    c = excluder;
    d = annotationAdapterFactory;
  }
  
  public boolean a(Field field, boolean serialize)
  {
    return a(field, serialize, c);
  }
  
  /**
   * A field takes part in a direction only if the excluder rejects neither its declared type nor
   * the field itself.
   */
  static boolean a(Field field, boolean serialize, com.google.gson.b.d excluder)
  {
    return (!excluder.a(field.getType(), serialize)) && (!excluder.a(field, serialize));
  }
  
  /**
   * Without the annotation, b_3 supplies one name; with it, a() comes first and each b() entry
   * follows, e.g. a()="id", b()={"ID"} gives [id, ID].
   */
  private List<String> a(Field field)
  {
    com.google.gson.a.c annotation = field.getAnnotation(com.google.gson.a.c.class);
    if (annotation == null) {
      return Collections.singletonList(b_3.a(field));
    }
    String name = annotation.a();
    String[] alternates = annotation.b();
    if (alternates.length == 0) {
      return Collections.singletonList(name);
    }
    List<String> names = new ArrayList<String>(alternates.length + 1);
    names.add(name);
    for (String alternate : alternates) {
      names.add(alternate);
    }
    return names;
  }
  
  @Override
  public <T> s<T> a(com.google.gson.f gson, com.google.gson.c.a<T> type)
  {
    Class<? super T> raw = type.a();
    // Primitive classes such as int.class are not assignable to Object, so for them the factory
    // returns null.
    if (!Object.class.isAssignableFrom(raw)) {
      return null;
    }
    com.google.gson.b.h<T> constructor = a_4.a(type);
    return new a<T>(constructor, a(gson, type, raw));
  }
  
  /**
   * The adapter from d is used when the annotation is present and d returns non-null; otherwise
   * gson.a supplies it, and annotated records which case held.
   */
  private b a(final com.google.gson.f gson, final Field field, String name, final com.google.gson.c.a<?> fieldType, boolean serialize, boolean deserialize)
  {
    final boolean primitive = com.google.gson.b.i.a((Type) fieldType.a());
    com.google.gson.a.b annotation = field.getAnnotation(com.google.gson.a.b.class);
    s adapter = null;
    if (annotation != null) {
      adapter = d.a(a_4, gson, fieldType, annotation);
    }
    final boolean annotated = adapter != null;
    if (adapter == null) {
      adapter = gson.a(fieldType);
    }
    final s typeAdapter = adapter;
    return new b(name, serialize, deserialize)
    {
      @Override
      void a(com.google.gson.stream.c writer, Object value)
        throws IOException, IllegalAccessException
      {
        // An annotation adapter writes the value directly; otherwise the value goes through an m
        // built with the declared field type.
        Object fieldValue = field.get(value);
        (annotated ? typeAdapter : new m(gson, typeAdapter, fieldType.b())).a(writer, fieldValue);
      }
      
      @Override
      void a(com.google.gson.stream.a reader, Object value)
        throws IOException, IllegalAccessException
      {
        // The value is read before the null check, so the reader moves past it even when nothing
        // is stored.
        Object fieldValue = typeAdapter.b(reader);
        // null is never assigned to a primitive field
        if (fieldValue != null || !primitive) {
          field.set(value, fieldValue);
        }
      }
      
      @Override
      public boolean a(Object value)
        throws IOException, IllegalAccessException
      {
        // The field is written only when it is flagged for writing, and it is skipped when it
        // holds the owning object itself.
        return i && field.get(value) != value;
      }
    };
  }
  
  private Map<String, b> a(com.google.gson.f gson, com.google.gson.c.a<?> type, Class<?> raw)
  {
    Map<String, b> result = new LinkedHashMap<String, b>();
    if (raw.isInterface()) {
      return result;
    }
    Type declaredType = type.b();
    while (raw != Object.class)
    {
      for (Field field : raw.getDeclaredFields())
      {
        boolean serialize = a(field, true);
        boolean deserialize = a(field, false);
        if (serialize || deserialize)
        {
          // This makes private fields readable and settable, which is why IllegalAccessException
          // is later turned into an AssertionError.
          field.setAccessible(true);
          Type fieldType = com.google.gson.b.b.a(type.b(), raw, field.getGenericType());
          List<String> names = a(field);
          b previous = null;
          int size = names.size();
          for (int index = 0; index < size; index++)
          {
            String name = names.get(index);
            // only the first name is used when writing
            if (index != 0) {
              serialize = false;
            }
            // Every name shares the deserialize flag, so reading accepts any of them.
            b replaced = result.put(name, a(gson, field, name, com.google.gson.c.a.a(fieldType), serialize, deserialize));
            if (previous == null) {
              previous = replaced;
            }
          }
          // Throws if any name displaced an earlier entry. For example, if a subclass and its
          // superclass both declare x, the subclass puts x first, the superclass put returns that
          // entry, and previous.h is x.
          if (previous != null) {
            throw new IllegalArgumentException(declaredType + " declares multiple JSON fields named " + previous.h);
          }
        }
      }
      // Moves type and raw to the superclass together; declaredType keeps the starting type for
      // the error message.
      type = com.google.gson.c.a.a(com.google.gson.b.b.a(type.b(), raw, raw.getGenericSuperclass()));
      raw = type.a();
    }
    return result;
  }
  
  public static final class a<T>
    extends s<T>
  {
    private final com.google.gson.b.h<T> a;
    private final Map<String, b> b_3;
    
    a(com.google.gson.b.h<T> constructor, Map<String, b> boundFields)
    {
      a = constructor;
      b_3 = boundFields;
    }
    
    @Override
    public T b(com.google.gson.stream.a reader)
      throws IOException
    {
      if (reader.f() == com.google.gson.stream.b.NULL) {
        reader.j();
        return null;
      }
      T instance = a.a();
      try
      {
        reader.c();
        while (reader.e())
        {
          String name = reader.g();
          b boundField = b_3.get(name);
          // Names missing from the map, or bound only for writing, go to reader.n(). A name
          // repeated in the input sets its field again, so the last value wins.
          if ((boundField == null) || (!boundField.j)) {
            reader.n();
          } else {
            boundField.a(reader, instance);
          }
        }
      }
      catch (IllegalStateException e)
      {
        throw new JsonSyntaxException(e);
      }
      catch (IllegalAccessException e)
      {
        throw new AssertionError(e);
      }
      reader.d();
      return instance;
    }
    
    @Override
    public void a(com.google.gson.stream.c writer, T value)
      throws IOException
    {
      if (value == null)
      {
        writer.f();
        return;
      }
      writer.d();
      try
      {
        for (b boundField : b_3.values())
        {
          // Alternate names carry a cleared write flag, so each field is written once, under its
          // first name.
          if (boundField.a(value))
          {
            writer.a(boundField.h);
            boundField.a(writer, value);
          }
        }
      }
      catch (IllegalAccessException e)
      {
        throw new AssertionError(e);
      }
      writer.e();
    }
  }
  
  /**
   * Ties one JSON name to one field: h is the name, i allows writing and j allows reading.
   */
  static abstract class b
  {
    final String h;
    final boolean i;
    final boolean j;
    
    protected b(String name, boolean serialized, boolean deserialized)
    {
      h = name;
      i = serialized;
      j = deserialized;
    }
    
    abstract void a(com.google.gson.stream.a reader, Object value)
      throws IOException, IllegalAccessException;
    
    abstract void a(com.google.gson.stream.c writer, Object value)
      throws IOException, IllegalAccessException;
    
    abstract boolean a(Object value)
      throws IOException, IllegalAccessException;
  }
}
