Stage 4. Every kind of enemy attacks.
