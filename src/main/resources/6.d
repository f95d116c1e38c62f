Stage 1 cleared. On to stage 2.
