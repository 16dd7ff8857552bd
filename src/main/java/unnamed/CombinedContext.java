/*
 * Linked chain of context elements. Each node holds one element and a left part that is either
 * another node or, at the far end, a single element. get and minusKey check a node's own element
 * before anything to its left, while fold combines that element after its left part. equals
 * ignores order: two chains are equal when they have the same length and every element here is
 * found under its key in the other chain.
 */
package unnamed;

import java.io.Serializable;

import kotlin.jvm.functions.Function2;

public final class CombinedContext implements ContextSet, Serializable {
   public final ContextSet left;
   public final ContextElement element;

   public CombinedContext(ContextElement element, ContextSet left) {
      this.left = left;
      this.element = element;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      }
      if (!(other instanceof CombinedContext)) {
         return false;
      }
      CombinedContext otherContext = (CombinedContext) other;

      // Both chains must hold the same number of elements.
      int otherSize = 2;
      for (CombinedContext current = otherContext; current.left instanceof CombinedContext; current = (CombinedContext) current.left) {
         otherSize++;
      }
      int size = 2;
      for (CombinedContext current = this; current.left instanceof CombinedContext; current = (CombinedContext) current.left) {
         size++;
      }
      if (otherSize != size) {
         return false;
      }

      // Every element of this chain must be found in the other one.
      CombinedContext current = this;
      while (true) {
         ContextElement currentElement = current.element;
         // Elements are found in the other chain by key, so their order need not match; with equal
         // sizes, this makes the two chains hold the same elements.
         if (!ObjectEquality.areEqual(otherContext.get(currentElement.getKey()), currentElement)) {
            return false;
         }

         ContextSet next = current.left;
         if (!(next instanceof CombinedContext)) {
            // The chain's end is cast to an element, so equals expects every chain to end in one.
            ContextElement last = (ContextElement) next;
            return ObjectEquality.areEqual(otherContext.get(last.getKey()), last);
         }
         current = (CombinedContext) next;
      }
   }

   @Override
   public final Object fold(Object initial, Function2 operation) {
      // The left part is folded first, so operation receives this node's element last, after
      // everything to its left.
      return operation.invoke(this.left.fold(initial, operation), this.element);
   }

   @Override
   public final ContextElement get(ContextKey key) {
      CombinedContext current = this;
      while (true) {
         // The first match found while walking left from this node wins, so an element nearer this
         // node hides one further left with the same key.
         ContextElement found = current.element.get(key);
         if (found != null) {
            return found;
         }

         ContextSet next = current.left;
         if (!(next instanceof CombinedContext)) {
            return next.get(key);
         }
         current = (CombinedContext) next;
      }
   }

   @Override
   public final int hashCode() {
      // Summing recursively gives the sum of the element hashes, so chains that equals accepts in
      // a different order still hash alike.
      return this.left.hashCode() + this.element.hashCode();
   }

   @Override
   public final ContextSet minusKey(ContextKey key) {
      ContextElement element = this.element;
      ContextElement found = element.get(key);
      ContextSet left = this.left;
      // A match in this node drops only this node and returns the left part unchanged.
      if (found != null) {
         return left;
      } else {
         ContextSet remaining = left.minusKey(key);
         // An unchanged left part returns this node itself, with no new allocation. A left part
         // reduced to empty leaves just the element, without a wrapping node.
         if (remaining == left) {
            return this;
         } else {
            return remaining == EmptyContextSet.INSTANCE ? element : new CombinedContext(element, remaining);
         }
      }
   }

   @Override
   public final ContextSet plus(ContextSet other) {
      // Adding the empty set returns this node unchanged; otherwise other's elements are folded
      // onto this chain by ContextFoldOperation(1).
      return other == EmptyContextSet.INSTANCE ? this : (ContextSet) other.fold(this, new ContextFoldOperation(1));
   }

   @Override
   public final String toString() {
      // The fold starts from an empty string, and its result is wrapped in square brackets.
      return StringBuilders.appendAndBuild(new StringBuilder("["), (String) this.fold("", new ContextFoldOperation(0)), ']');
   }
}
