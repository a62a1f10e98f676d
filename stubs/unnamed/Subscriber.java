package unnamed;

/** Stand-in for a Play services listener registration, linked both ways to its TypedHolder. */
public class Subscriber {
    public TypedHolder holder;
}
