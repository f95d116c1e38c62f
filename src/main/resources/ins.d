Enemies walk along the road from one edge of the map to the other. Each one that gets through costs health, and at health 0 the game is over.
Move the cursor with 2, 4, 6 and 8, or diagonally with 1, 3, 7 and 9, or tap a cell. Drag to scroll the map.
Press fire on a free cell to build. Left and right choose the tower, fire builds it on the four cells under the cursor. A generator gives power; every other tower uses some, so build a generator first.
Press fire on a tower for its menu: right upgrades it, left sells it for three quarters of what it cost.
Guns and lasers hit enemies on the ground, flak hits flyers, rockets and mortars hit both. The mortar also slows enemies down.
Key 0 or the button at the bottom left shows your upgrade points, the power your towers make and use, and the balance.
When you stop enemies early, you may buy upgrade points and health between waves. Upgrade points open new towers.
The right soft key pauses the game. Save and quit keeps your game for Continue.
