/*
 * Wraps another Codec and forwards reading, writing, value and key calls to it unchanged, keeping
 * an extra argument whose type depends on mode. In all four forwarding methods both switch
 * branches do the same thing, so mode only matters in resolve. There, the wrapper is rebuilt
 * around the resolved delegate and keeps the same argument.
 */
package unnamed;

import java.io.Serializable;

public final class DelegatingHandler extends Codec {
	// a Class[] when mode is 0, otherwise a single Class
	public final Serializable argument;
	public final Codec delegate;
	public final byte mode;

	public DelegatingHandler(Codec delegate, Serializable argument, byte mode) {
		// The superclass gets the delegate's own tagValue, so the wrapper carries the same tag as
		// what it wraps.
		super(delegate, delegate.tagValue);
		this.mode = mode;
		this.delegate = delegate;
		this.argument = argument;
	}

	@Override // unnamed.Codec
	public final void writeTo(Sink sink) {
		switch (this.mode) {
			case 0:
				delegate.writeTo(sink);
				return;
			default:
				delegate.writeTo(sink);
				return;
		}
	}

	@Override // unnamed.Codec
	public final void readFrom(Sink sink) {
		switch (this.mode) {
			case 0:
				delegate.readFrom(sink);
				return;
			default:
				delegate.readFrom(sink);
				return;
		}
	}

	@Override // unnamed.Codec
	public final Codec resolve(EncodeContext cache) {
		switch (this.mode) {
			case 0:
				// The cast throws ClassCastException if a mode-0 wrapper was built with anything
				// other than a Class[].
				return new DelegatingHandler(this.delegate.resolve(cache), (Class[]) this.argument, (byte) 0);
			default:
				// Any nonzero mode comes back as 1, and the argument must be a single Class or the
				// cast fails.
				return new DelegatingHandler(this.delegate.resolve(cache), (Class<?>) this.argument, (byte) 1);
		}
	}

	@Override // unnamed.Codec
	public final void writeValue(Object element, Generator out, WriteOptions options) {
		switch (this.mode) {
			case 0:
				// The getClass call throws NullPointerException for null options before the
				// delegate is reached.
				options.getClass();
				delegate.writeValue(element, out, options);
				return;
			default:
				options.getClass();
				delegate.writeValue(element, out, options);
				return;
		}
	}

	@Override // unnamed.Codec
	public final void writeKey(Object key, Generator generator, WriteOptions options) {
		switch (this.mode) {
			case 0:
				options.getClass();
				delegate.writeKey(key, generator, options);
				return;
			default:
				options.getClass();
				delegate.writeKey(key, generator, options);
				return;
		}
	}
}
