/*
 * Stand-in for ObjectDB, which no registry here serves: the queries that this bundle sends. It
 * has only what this bundle calls.
 */
package objectdb;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.TypedQuery;

/**
 * "SELECT a" or "SELECT a.field" "FROM Name a [WHERE ...] [ORDER BY a.field [ASC|DESC], ...]",
 * "DELETE FROM Name [a] [WHERE ...]", and "objectdb backup" with the folder as parameter "target".
 * WHERE compares fields, parameters (?1, :name) and literals, joined by AND and OR.
 */
class JpqlQuery implements InvocationHandler {

	private static final Pattern STATEMENT = Pattern.compile("(?is)\\s*(?:SELECT\\s+\\w+(?:\\.(\\w+))?|(DELETE))\\s+FROM\\s+(\\w+)"
			+ "(?:\\s+(?:AS\\s+)?(?!WHERE\\b|ORDER\\b)\\w+)?(?:\\s+WHERE\\s+(.+?))?(?:\\s+ORDER\\s+BY\\s+(.+?))?\\s*");
	private static final Pattern TOKEN = Pattern.compile("\\s*('(?:[^']|'')*'|[?:]?[-\\w.$]+|==|!=|<>|<=|>=|&&|\\|\\||[=<>])");

	final TypedQuery<?> query = Database.proxy(TypedQuery.class, this);
	private final Session session;
	private final String text;
	private final Map<Object, Object> parameters = new HashMap<Object, Object>();

	JpqlQuery(Session session, String text) {
		this.session = session;
		this.text = text;
	}


	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		switch (method.getName()) {
		case "setParameter":
			parameters.put(args[0], args[1]);
			return query;
		case "setHint":
		case "setFlushMode":
			return query;
		case "getResultList":
			return run(false);
		case "executeUpdate":
			List<Object> found = run(true);
			for (Object entity : found) {
				session.remove(entity);
			} // end for
			return found.size();
		case "getSingleResult":
			if (text.trim().equals("objectdb backup")) {
				return session.database.backup((File) parameters.get("target"));
			} // end if
			List<Object> results = run(false);
			if (results.isEmpty()) {
				throw new NoResultException("No result for " + text);
			} else if (results.size() > 1) {
				throw new NonUniqueResultException(results.size() + " results for " + text);
			} // end if
			return results.get(0);
		default:
			throw new UnsupportedOperationException(method.toString());
		}
	} // end method invoke


	private List<Object> run(boolean delete) throws ReflectiveOperationException {
		Matcher statement = STATEMENT.matcher(text);
		if (!statement.matches() || (statement.group(2) != null) != delete) {
			throw new IllegalArgumentException("Unsupported query: " + text);
		} // end if
		List<String> where = tokens(statement.group(4));
		List<Object> found = new ArrayList<Object>();
		for (Object entity : session.all()) {
			if (Database.isA(entity.getClass(), statement.group(3)) && where(where, entity)) {
				found.add(entity);
			} // end if
		} // end for
		if (statement.group(5) != null) {
			Comparator<Object> order = (x, y) -> 0;
			for (String key : statement.group(5).split(",")) {
				String[] words = key.trim().split("\\s+");
				Comparator<Object> one = (x, y) -> rank(operand(words[0], x), operand(words[0], y));
				order = order.thenComparing(words.length > 1 && words[1].equalsIgnoreCase("DESC") ? one.reversed() : one);
			} // end for
			found.sort(order);
		} // end if
		if (statement.group(1) != null) {
			found.replaceAll(entity -> operand(statement.group(1), entity));
		} // end if
		return found;
	} // end method run


	/**
	 * @return the tokens of the WHERE clause, or null where there is none
	 */
	private List<String> tokens(String clause) {
		if (clause == null) {
			return null;
		} // end if
		List<String> tokens = new ArrayList<String>();
		Matcher matcher = TOKEN.matcher(clause);
		int end = 0;
		while (matcher.find() && matcher.start() == end) {
			tokens.add(matcher.group(1));
			end = matcher.end();
		} // end while
		if (!clause.substring(end).isBlank() || tokens.size() % 4 != 3) {
			throw new IllegalArgumentException("Unsupported query: " + text);
		} // end if
		return tokens;
	} // end method tokens


	/**
	 * Evaluates the comparisons in order; AND binds more closely than OR.
	 */
	private boolean where(List<String> tokens, Object entity) {
		if (tokens == null) {
			return true;
		} // end if
		boolean any = false;
		boolean all = true;
		for (int i = 0; i < tokens.size(); i += 4) {
			all &= compare(operand(tokens.get(i), entity), tokens.get(i + 1), operand(tokens.get(i + 2), entity));
			String join = i + 3 < tokens.size() ? tokens.get(i + 3) : "OR";
			if (join.equals("||") || join.equalsIgnoreCase("OR")) {
				any |= all;
				all = true;
			} else if (!join.equals("&&") && !join.equalsIgnoreCase("AND")) {
				throw new IllegalArgumentException("Unsupported query: " + text);
			} // end if
		} // end for
		return any;
	} // end method where


	/**
	 * @return the value of a parameter, a literal or a field of the entity ("a.field")
	 */
	private Object operand(String token, Object entity) {
		if (token.startsWith("?")) {
			return parameters.get(Integer.valueOf(token.substring(1)));
		} else if (token.startsWith(":")) {
			return parameters.get(token.substring(1));
		} else if (token.startsWith("'")) {
			return token.substring(1, token.length() - 1).replace("''", "'");
		} else if (token.matches("-?[0-9.]+")) {
			return new BigDecimal(token);
		} else if (token.equalsIgnoreCase("true") || token.equalsIgnoreCase("false")) {
			return Boolean.valueOf(token);
		} // end if
		try {
			return Database.value(entity, token.substring(token.indexOf('.') + 1));
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	} // end method operand


	private static boolean compare(Object left, String operator, Object right) {
		if (operator.equalsIgnoreCase("LIKE")) {
			StringBuilder pattern = new StringBuilder("(?s)");
			for (char c : String.valueOf(right).toCharArray()) {
				pattern.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
			} // end for
			return left != null && right != null && String.valueOf(left).matches(pattern.toString());
		} // end if
		Integer order = order(left, right);
		switch (operator) {
		case "=":
		case "==":
			return order == null ? Objects.equals(left, right) : order == 0;
		case "!=":
		case "<>":
			return order == null ? !Objects.equals(left, right) : order != 0;
		case "<":
			return order != null && order < 0;
		case "<=":
			return order != null && order <= 0;
		case ">":
			return order != null && order > 0;
		case ">=":
			return order != null && order >= 0;
		default:
			throw new IllegalArgumentException("Unsupported operator " + operator);
		}
	} // end method compare


	/**
	 * @return the order of two numbers or of two comparable values of one class, else null
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Integer order(Object left, Object right) {
		if (left instanceof Number && right instanceof Number) {
			return new BigDecimal(left.toString()).compareTo(new BigDecimal(right.toString()));
		} else if (left instanceof Comparable && right != null && left.getClass() == right.getClass()) {
			return ((Comparable) left).compareTo(right);
		} // end if
		return null;
	} // end method order


	/**
	 * @return the order for ORDER BY, nulls first
	 */
	private static int rank(Object left, Object right) {
		if (left == null || right == null) {
			return left == right ? 0 : left == null ? -1 : 1;
		} // end if
		return Objects.requireNonNullElse(order(left, right), 0);
	} // end method rank

} // end class JpqlQuery
