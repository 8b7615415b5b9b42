// Stand-in for BlurView (com.eightbitlab:blurview, not served here): the algorithm type that
// blurAlgorithm(..) takes.
package eightbitlab.com.blurview;

public interface BlurAlgorithm {
}
