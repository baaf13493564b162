/**
 * Marks the game's own classes; it declares nothing.
 */
interface Renderable {
}
