Stage 3. Flyers are coming: build flak or rockets.
