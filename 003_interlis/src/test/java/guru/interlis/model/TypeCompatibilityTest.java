package guru.interlis.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import guru.interlis.model.internal.TypeCompatibility;
import java.util.Map;
import java.util.OptionalInt;
import org.junit.jupiter.api.Test;

class TypeCompatibilityTest {
    private static final Origin ORIGIN = new Origin.PredefinedOrigin(LanguageVersion.ILI23, "test");
    private static final GenericType UNDEFINED = new GenericType(new TypeId("undefined"), ORIGIN, "UNDEFINED");
    private static final TextType TEXT = new TextType(new TypeId("text"), ORIGIN, TextKind.values()[0], OptionalInt.of(20));
    private static final NumericType NUMBER = new NumericType(new TypeId("number"), ORIGIN, NumericRange.unbounded());
    private static final Map<TypeId, TypeDescriptor> TYPES = Map.of(UNDEFINED.id(), UNDEFINED, TEXT.id(), TEXT, NUMBER.id(), NUMBER);

    private static RelationDecision assign(TypeDescriptor source, TypeDescriptor target) {
        return TypeCompatibility.assign(source, target, TYPES::get, id -> null, id -> null, id -> null,
                AssignmentContext.NORMAL).decision();
    }

    private static RelationDecision compare(TypeDescriptor left, TypeDescriptor right, ComparisonOperator operator) {
        return TypeCompatibility.compare(left, right, operator, TYPES::get, id -> null).decision();
    }

    @Test
    void undefinedIsAssignableToAnythingButAnotherGeneric() {
        assertEquals(RelationDecision.ALLOWED, assign(UNDEFINED, TEXT));
        assertEquals(RelationDecision.ALLOWED, assign(UNDEFINED, NUMBER));
        assertEquals(RelationDecision.DISALLOWED,
                assign(UNDEFINED, new GenericType(new TypeId("g"), ORIGIN, "Coord")));
        assertEquals(RelationDecision.DISALLOWED, assign(TEXT, NUMBER));
    }

    @Test
    void comparisonsFollowTheTypeFamily() {
        assertEquals(RelationDecision.ALLOWED, compare(UNDEFINED, TEXT, ComparisonOperator.EQUALITY));
        assertEquals(RelationDecision.DISALLOWED, compare(UNDEFINED, TEXT, ComparisonOperator.ORDERING));
        assertEquals(RelationDecision.ALLOWED, compare(NUMBER, NUMBER, ComparisonOperator.ORDERING));
        assertEquals(RelationDecision.DISALLOWED, compare(TEXT, TEXT, ComparisonOperator.ORDERING));
        assertEquals(RelationDecision.DISALLOWED, compare(TEXT, NUMBER, ComparisonOperator.EQUALITY));
    }
}
