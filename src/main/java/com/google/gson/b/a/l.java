/*
 * Adapts a type through an optional serializer b and deserializer c, and falls back to a delegate
 * adapter in any direction whose handler is null. Reading with c first reads the whole value into
 * a tree and returns null when tree.j() holds. Writing with b sends a null value to writer.f(),
 * and both directions pass f as context.
 */
package com.google.gson.b.a;

import com.google.gson.p;
import com.google.gson.q;
import com.google.gson.s;
import com.google.gson.t;

import java.io.IOException;

public final class l<T> extends s<T> {

	private final q<T> b;
	private final com.google.gson.k<T> c;
	final com.google.gson.f a;
	private s<T> g;
	private final a f = new a();
	private final com.google.gson.c.a<T> d;
	private final t e;
	
	public l(q<T> serializer, com.google.gson.k<T> deserializer, com.google.gson.f gson, com.google.gson.c.a<T> type, t factory) {
		b = serializer;
	    c = deserializer;
	    a = gson;
	    d = type;
	    e = factory;
	  }
	
	@Override
	public T b(com.google.gson.stream.a reader) throws IOException{
	    if (c == null) {
	    	return b().b(reader);
	    }
	    com.google.gson.l tree = com.google.gson.b.j.a(reader);
	    if (tree.j()) {
	      return null;
	    }
	    return c.a(tree, d.b(), f);
	}
	
	@Override
	public void a(com.google.gson.stream.c writer, T value) throws IOException {
		if (b == null) {
			b().a(writer, value);
		    return;
		}
		if (value == null)
		{
			writer.f();
			return;
		}
		com.google.gson.b.j.a(b.a(value, d.b(), f), writer);
	}
	
	/**
	 * The delegate is fetched from gson with factory e on first need, then cached in g.
	 */
	private s<T> b()
	{
		s delegate = g;
		if (delegate == null)
		{
			delegate = a.a(e, d);
			g = delegate;
		}
		return delegate;
	}

  private final class a
    implements com.google.gson.j, p
  {
    private a() {}
  }
}
