package unnamed;

/** Describes objects having Annotations. */
public interface Annotated {
  /**
   * Answers the Annotations of the receiver Annotated object.
   */
  public Object getNG_Annotations();

}
