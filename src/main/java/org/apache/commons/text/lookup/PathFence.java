package org.apache.commons.text.lookup;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Protects against path escalation attacks.
 */
final class PathFence {

    /**
     * Developer facing constructor.
     *
     * @return a new {@link Builder}.
     */
    static Builder builder() {
        return new Builder();
    }

    private final List<Path> roots;

    /**
     * Private constructor.
     *
     * @param builder from which to create a instance.
     */
    private PathFence(final Builder builder) {
        // Relative roots are resolved against the working directory once, at build time.
        this.roots = Arrays.stream(builder.roots).map(Path::toAbsolutePath).collect(Collectors.toList());
    }

    /**
     * Ensures a file is within the fence (contained in one of the roots).
     *
     * @param fileName The file to be secured.
     * @return Path converted from the file passed.
     * @throws IllegalArgumentException If validation fails.
     */
    Path apply(final String fileName) {
        final Path path = Paths.get(fileName);
        if (roots.isEmpty()) {
            // Fencing disabled
            return path;
        }
        // Normalizing removes "..", so "/r/../etc" is checked as "/etc". startsWith compares whole
        // name elements, so "/rootx" is not inside "/root".
        final Path pathAbs = path.toAbsolutePath().normalize();
        final Optional<Path> first = roots.stream().filter(pathAbs::startsWith).findFirst();
        if (!first.isPresent()) {
            throw new IllegalArgumentException(String.format("[%s] -> [%s] not in the fence %s", fileName, pathAbs, roots));
        }
        // The path is returned as given; the absolute, normalized form is used only for the check.
        return path;
    }

    /**
     * Builds instances of {@link PathFence}.
     */
    static final class Builder implements Supplier<PathFence> {

        private static final Path[] EMPTY = {};

        private Path[] roots = EMPTY;

        @Override
        public PathFence get() {
            return new PathFence(this);
        }

        /**
         * Sets the fence roots.
         *
         * @param roots The fence roots.
         * @return {@code this} instance.
         */
        Builder setRoots(final Path... roots) {
            // The array is copied, so later edits by the caller leave the fence unchanged. Null
            // gives no roots, which disables fencing.
            this.roots = roots != null ? roots.clone() : EMPTY;
            return this;
        }
    }

}
