package functions;

/**
 * Base of the library's function objects, which take arity arguments.
 */
public abstract class FunctionBase {
	protected final int arity;

	protected FunctionBase(int arity) {
		this.arity = arity;
	}
}
