Stage 2. The road is longer here.
