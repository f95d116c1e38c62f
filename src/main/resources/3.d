Stronger enemies are on their way.
