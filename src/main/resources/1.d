Stage 1. Build a generator first, then guns beside the road.
